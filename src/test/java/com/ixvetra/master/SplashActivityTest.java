package com.ixvetra.master;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.ixvetra.master.activity.SplashActivity;
import com.paradox.mjackson.mp3.offline.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @Test
    public void launches() {
        android.content.Context c = RuntimeEnvironment.getApplication();
        Intent launch = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        assertNotNull(launch);
        SplashActivity a = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.img_splash).getVisibility());
    }
}
