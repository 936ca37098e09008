/*
 * Base class the Robolectric tests extend: it starts StandInServers before each test class and
 * stops them afterwards, and offers helpers that drive the paused main looper by hand. waitUntil,
 * click and tapRow idle the looper so posted work runs, tapRow sends a real down/up touch pair,
 * and serveConfig and resetApp choose the config file the servers answer with and clear the static
 * state SplashActivity keeps between tests.
 */
package com.ixvetra.master;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvetra.master.activity.SplashActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.StandInServers;

/** Shared steps of the app's tests, which run with the stand-in servers: the launch intent, waiting on the app's threads, config files. */
public class AppTestSupport {

    @BeforeClass
    public static void startServers() {
        StandInServers.start();
    }

    /** Robolectric loads its own copy of each test class, so every class stops the servers. */
    @AfterClass
    public static void stopServers() {
        StandInServers.stop();
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The intent a launcher sends: the manifest's MAIN/LAUNCHER activity of this package. */
    public static Intent launchIntent() {
        return context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
    }

    /** Runs the main looper until the condition holds; the app's own threads go on meanwhile. */
    public static void waitUntil(BooleanSupplier condition) {
        // 20 s deadline. Each pass idles the main looper and then sleeps 20 ms, so background
        // threads can post their results before the condition is checked again.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // fail throws an AssertionError and ends the test.
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /** Clicks a view and lets the main looper deliver what the click posts (dialog buttons do). */
    public static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row at position as a finger would: a down and an up at the middle of the row. */
    public static void tapRow(RecyclerView list, int position) {
        // 100 ms of looper time first lets the list lay out, so findViewByPosition returns the
        // row; a row that is not laid out gives null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View row = list.getLayoutManager().findViewByPosition(position);
        // Example: a row at left 0, width 400, top 100, height 60 is touched at (200, 130).
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up comes 50 ms after the down, soon enough to count as a tap rather than a long
        // press.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Serves a copy of the stand-in config with one key of this package's entry set to value. */
    public static void serveConfig(String key, String value) throws Exception {
        // The path is relative to the working directory the tests run in.
        String config = new String(Files.readAllBytes(Path.of("stubs/data/config.json")));
        Path file = Files.createTempFile("config", ".json");
        // Only the first "key":"value" pair with a quoted value changes: for key k and value v,
        // "k":"old" becomes "k":"v". An absent key leaves the text as it was, and v goes in as a
        // regex replacement, so $ and \ in it are special.
        Files.write(file, config.replaceFirst("\"" + key + "\":\"[^\"]*\"", "\"" + key + "\":\"" + value + "\"").getBytes());
        StandInServers.configFile = file;
    }

    /** Clears what a config fetch and earlier screens leave in SplashActivity's static fields. */
    public static void resetApp() {
        // Points the servers back at the unchanged config, undoing serveConfig.
        StandInServers.configFile = Path.of("stubs/data/config.json");
        SplashActivity.playOffline = false;
        SplashActivity.adsAvailability = "";
        SplashActivity.serverContent = "";
        SplashActivity.adsAllowed = false;
        SplashActivity.tapCount = 0;
        SplashActivity.googleInterstitial = null;
    }
}
