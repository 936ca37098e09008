package com.ixvetra.master;

import static com.ixvetra.master.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.ixvetra.master.activity.MainActivity;
import com.ixvetra.master.activity.SplashActivity;
import com.paradox.mjackson.mp3.offline.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @BeforeClass
    public static void startServers() {
        StandInServers.start();
    }

    @AfterClass
    public static void stopServers() {
        StandInServers.stop();
    }

    @Before
    public void setUp() {
        resetApp();
    }

    SplashActivity launch() {
        // As on a phone, the app may not write system settings, so the splash asks for storage.
        AppOpsManager appOps = context().getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), context().getPackageName(), AppOpsManager.MODE_ERRORED);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launchIntent()).setup().get();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.img_splash).getVisibility());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.progressSplash).getVisibility());
        return splash;
    }

    static AlertDialog waitForDialog(String title) {
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && title.equals(((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString()));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void answerPermission(SplashActivity splash, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result, result});
    }

    @Test
    public void onlineFirstStartShowsPolicyThenStartButtonOpensMain() {
        SplashActivity splash = launch();
        AlertDialog policy = waitForDialog("Privacy Policy");
        waitUntil(() -> SplashActivity.adsAllowed);
        click(policy.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("NO", new AppPreferences(splash).getFirstRunStatus());
        waitUntil(() -> shadowOf(splash).getLastRequestedPermission() != null);
        answerPermission(splash, PackageManager.PERMISSION_GRANTED);
        Button start = splash.findViewById(R.id.startbtn);
        assertEquals(View.VISIBLE, start.getVisibility());
        assertNotNull(SplashActivity.googleInterstitial);
        click(start);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
