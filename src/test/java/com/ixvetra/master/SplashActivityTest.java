/*
 * Drives SplashActivity through first and later starts under Robolectric, answering its policy
 * dialog, storage permission request and connection or maintenance dialogs. It checks the ad
 * settings the activity copies into SplashActivity statics and which activity it starts next.
 * StandInServers supply the config and the allowed-package file, and the helpers wait on the main
 * looper for dialogs, fetched server content and the start button, since these appear
 * asynchronously. Each test begins with reset(), and a test that relaunches partway calls reset()
 * again so state and files don't carry over.
 */
package com.ixvetra.master;

import static com.ixvetra.master.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ixvetra.master.activity.MainActivity;
import com.ixvetra.master.activity.SplashActivity;
import com.paradox.mjackson.mp3.offline.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest extends AppTestSupport {

    @Before
    public void setUp() {
        reset();
    }

    private static void reset() {
        // allowedFile is set back to the default list, undoing tests that swap in an empty file.
        resetApp();
        StandInServers.allowedFile = Path.of("stubs/data/allowed.txt");
    }

    private static SplashActivity launch() {
        // As on a phone, the app may not write system settings; storage access is a separate right.
        AppOpsManager appOps = context().getSystemService(AppOpsManager.class);
        // Write-settings is denied for this app's uid, while storage stays under the runtime
        // permission request that answerPermission replies to.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), context().getPackageName(), AppOpsManager.MODE_ERRORED);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launchIntent()).setup().get();
        // Right after setup the splash image and progress indicator are showing, before any fetch
        // or dialog.
        assertEquals(View.VISIBLE, splash.findViewById(R.id.img_splash).getVisibility());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.progressSplash).getVisibility());
        return splash;
    }

    private static void waitForFetch() {
        // A non-empty serverContent means the status fetch has completed; in the refusal test it
        // reads "deny".
        waitUntil(() -> !SplashActivity.serverContent.isEmpty());
    }

    /** A start after the first one, which accepted the policy and was granted storage. */
    private static void laterStart() {
        // commit writes synchronously, so the next launch reads "NO" and skips the policy;
        // granting both storage permissions skips the request.
        context().getSharedPreferences("YTMp3", Context.MODE_PRIVATE).edit().putString("KEY_SET_APP_RUN_FIRST_TIME", "NO").commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private static AlertDialog waitForDialog(String title) {
        // Only the latest dialog is checked: it must be an AlertDialog, still showing, with this
        // title in appcompat's alertTitle view.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && title.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString()));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void assertButtons(AlertDialog dialog, String... labels) {
        // Labels are checked in positive, negative, neutral order; fewer labels check only the
        // first buttons.
        int[] which = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], dialog.getButton(which[i]).getText().toString());
        }
    }

    private static void answerPermission(SplashActivity splash, int result) {
        // Waits until a request is made, then replies with two entries, the same result for each.
        waitUntil(() -> shadowOf(splash).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result, result});
    }

    private static Button grantAndShowStart(SplashActivity splash) {
        answerPermission(splash, PackageManager.PERMISSION_GRANTED);
        return shownStart(splash);
    }

    private static Button shownStart(SplashActivity splash) {
        Button start = splash.findViewById(R.id.startbtn);
        // The start button appears only once setup is done, and by then the progress indicator is
        // gone.
        waitUntil(() -> start.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, splash.findViewById(R.id.progressSplash).getVisibility());
        return start;
    }

    private static String startedClass(SplashActivity splash) {
        // Reads and consumes the next started activity's class name.
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void onlineFirstStartShowsPolicyThenStartButtonOpensMain() throws Exception {
        SplashActivity splash = launch();
        // A first start shows the policy with the text of the policy.txt asset.
        AlertDialog policy = waitForDialog("Privacy Policy");
        String text = new String(context().getAssets().open("policy.txt").readAllBytes());
        assertEquals(text, ((TextView) policy.findViewById(android.R.id.message)).getText().toString());
        // The config fetch runs while the dialog is up; once googleInterstitial is set,
        // adsAllowed, adShow 3 and the interstitial unit are in place.
        waitUntil(() -> SplashActivity.googleInterstitial != null);
        assertTrue(SplashActivity.adsAllowed);
        assertEquals(3, SplashActivity.adShow);
        assertEquals("AD_INTER_UNIT", SplashActivity.interstitialAdId);
        // Accepting stores the first-run status "NO", the value laterStart writes directly.
        click(policy.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("NO", new AppPreferences(splash).getFirstRunStatus());
        click(grantAndShowStart(splash));
        assertEquals(MainActivity.class.getName(), startedClass(splash));
    }

    @Test
    public void laterStartSkipsPolicyAndPermissionAndStapOpensMainAtOnce() throws Exception {
        laterStart();
        // With ads_main "stap" after an earlier first run, neither a permission request nor any
        // dialog appears, and Start opens MainActivity at once.
        serveConfig("ads_main", "stap");
        SplashActivity splash = launch();
        click(shownStart(splash));
        assertEquals("y", SplashActivity.adsAvailability);
        assertNull(shadowOf(splash).getLastRequestedPermission());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(MainActivity.class.getName(), startedClass(splash));
    }

    @Test
    public void fbStartReadsFbIdsAndOpensMainAfterItsInterstitialError() throws Exception {
        laterStart();
        serveConfig("ads_main", "fb");
        SplashActivity splash = launch();
        waitForFetch();
        // With "fb" the interstitial, banner and native ids are the FB_ units, while the music
        // interstitial keeps the AD_ unit.
        assertEquals("FB_INTER_UNIT", SplashActivity.interstitialAdId);
        assertEquals("FB_BANNER_UNIT", SplashActivity.bannerAdId);
        assertEquals("FB_NATIVE_UNIT", SplashActivity.nativeAdId);
        assertEquals("AD_INTER_UNIT", SplashActivity.musicInterstitialAdId);
        click(shownStart(splash));
        // Start first shows a wait dialog without finishing; after 600 ms of looper time the
        // interstitial error dismisses it and MainActivity starts.
        ProgressDialog wait = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(wait.isShowing());
        assertEquals("Please wait while ads data is loading.", shadowOf(wait).getMessage().toString());
        assertFalse(splash.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertFalse(wait.isShowing());
        assertEquals(MainActivity.class.getName(), startedClass(splash));
    }

    @Test
    public void refusalsShowPolicyPermissionAndMaintenanceDialogs() throws Exception {
        // Rules on this launch: a config entry missing "sc1" keeps what came before it; a package
        // the status server doesn't allow gets "deny", which clears adsAllowed.
        Path config = Files.createTempFile("config", ".json");
        // replaceFirst drops the first "sc1" key with its string value and trailing comma, so the
        // rest stays valid JSON.
        Files.writeString(config, Files.readString(StandInServers.configFile).replaceFirst("\"sc1\":\"[^\"]*\",", ""));
        StandInServers.configFile = config;
        // An empty allowed list makes the status answer "deny".
        StandInServers.allowedFile = Files.createTempFile("allowed", ".txt");
        // These presets show what the fetch overwrote: adShow becomes 3, while interstitialAdId
        // stays empty because its entry was dropped.
        SplashActivity.adShow = 0;
        SplashActivity.interstitialAdId = "";
        SplashActivity.adsAllowed = true;
        SplashActivity splash = launch();
        // Declining the policy shows a warning offering Restart and Quit.
        click(waitForDialog("Privacy Policy").getButton(AlertDialog.BUTTON_NEGATIVE));
        AlertDialog warning = waitForDialog("Policy Warning !");
        assertButtons(warning, "Restart", "Quit");
        waitForFetch();
        assertEquals(3, SplashActivity.adShow);
        assertEquals("y", SplashActivity.adsAvailability);
        assertEquals("", SplashActivity.interstitialAdId);
        assertEquals("deny", SplashActivity.serverContent);
        assertFalse(SplashActivity.adsAllowed);
        // Restart launches a new SplashActivity and finishes this one.
        click(warning.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(SplashActivity.class.getName(), startedClass(splash));
        assertTrue(splash.isFinishing());

        // Second case: accepting the policy but denying storage shows Permission Needed with
        // Restart and Quit.
        reset();
        splash = launch();
        waitForFetch();
        click(waitForDialog("Privacy Policy").getButton(AlertDialog.BUTTON_POSITIVE));
        answerPermission(splash, PackageManager.PERMISSION_DENIED);
        assertButtons(waitForDialog("Permission Needed !"), "Restart", "Quit");

        reset();
        // Third case: availability "n" shows Apps Maintenance, whose positive button opens the
        // moved-app link with ACTION_VIEW.
        serveConfig("availability", "n");
        splash = launch();
        waitForFetch();
        answerPermission(splash, PackageManager.PERMISSION_GRANTED);
        click(waitForDialog("Apps Maintenance").getButton(AlertDialog.BUTTON_POSITIVE));
        Intent link = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://app-config.example/moved", link.getDataString());
    }

    @Test
    public void offlineStartOffersPlayOfflineRestartAndBackShowsIt() {
        shadowOf(context().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        SplashActivity splash = launch();
        AlertDialog dialog = waitForDialog("Connection problem occured.");
        assertButtons(dialog, "Play Offline", "Restart App", "Quit");
        // The negative button, Restart App, relaunches SplashActivity; the back key then shows the
        // same dialog again.
        click(dialog.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertEquals(SplashActivity.class.getName(), startedClass(splash));
        splash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Play Offline shows the start button at once, and starting sets playOffline, which turns
        // off ad rows in MusicActivity's lists.
        click(waitForDialog("Connection problem occured.").getButton(AlertDialog.BUTTON_POSITIVE));
        Button start = splash.findViewById(R.id.startbtn);
        assertEquals(View.VISIBLE, start.getVisibility());
        click(start);
        assertEquals(MainActivity.class.getName(), startedClass(splash));
        assertTrue(SplashActivity.playOffline);
    }
}
