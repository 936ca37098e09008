/*
 * Robolectric tests of the home screen, MainActivity: which rows it shows online and offline, what
 * each row tap, More button, menu item and back press starts, and how the ad settings in
 * SplashActivity's static fields change that. setUp sets those fields as a config fetch would, and
 * each test then starts a screen through start(), which waits for the loading dialog to close.
 * Started activities are not run; the tests read their intents with getNextStartedActivity and
 * drive timed behavior by idling the paused main looper for set durations.
 */
package com.ixvetra.master;

import static com.ixvetra.master.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.ixvetra.master.activity.MainActivity;
import com.ixvetra.master.activity.MusicActivity;
import com.ixvetra.master.activity.PolicyActivity;
import com.ixvetra.master.activity.SplashActivity;
import com.paradox.mjackson.mp3.offline.R;
import com.startapp.sdk.ads.banner.Mrec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestSupport {

    /**
     * The application id, which the store links are built from.
     */
    static final String PKG = "com.paradox.mjackson.mp3.offline";
    static final String STORE = "http://play.google.com/store/apps/details?id=" + PKG;

    @Before
    public void setUp() {
        // resetApp comes first, because SplashActivity's fields are static and keep values from
        // earlier tests.
        resetApp();
        // As the fetch of stubs/data/config.json and an allowing status server set them.
        SplashActivity.mainAdsProvider = "ad";
        SplashActivity.musicAdsProvider = "ad";
        // With adShow 3, the tap-counting test below sees the first two row taps open a song at
        // once and the third wait for an interstitial.
        SplashActivity.adShow = 3;
        SplashActivity.adsAllowed = true;
        SplashActivity.interstitialAdId = "AD_INTER_UNIT";
        SplashActivity.nativeAdId = "AD_NATIVE_UNIT";
        SplashActivity.frontAdsStatus = "n";
        SplashActivity.frontAdsTitle = "Another Player";
        SplashActivity.frontAdsDesc = "A sample app shown by the front-ad dialog.";
        SplashActivity.frontAdsIcon = "https://api.example/artwork/front-icon.png";
        SplashActivity.frontAdsLargeImage = "https://api.example/artwork/front-large.png";
        SplashActivity.frontAdsPackage = "com.example.another.player";
    }

    /**
     * Switches only the main screen's provider and unit ids to fb; musicAdsProvider stays "ad".
     */
    private static void fbConfig() {
        SplashActivity.mainAdsProvider = "fb";
        SplashActivity.interstitialAdId = "FB_INTER_UNIT";
        SplashActivity.nativeAdId = "FB_NATIVE_UNIT";
    }

    /**
     * Creates empty files under the external storage root, parent folders included; assertTrue
     * fails the test if a file already exists.
     */
    private static File storage(String... paths) throws Exception {
        File root = Environment.getExternalStorageDirectory();
        for (String p : paths) {
            File f = new File(root, p);
            f.getParentFile().mkdirs();
            assertTrue(f.createNewFile());
        }
        return root;
    }

    private static MainActivity start() {
        // setup runs create, start and resume; the loading dialog is the latest AlertDialog at
        // that moment, and waitUntil spins the looper until it is dismissed.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog loading = ShadowAlertDialog.getLatestAlertDialog();
        waitUntil(() -> !loading.isShowing());
        return main;
    }

    private static RecyclerView list(Activity a, int id) {
        return a.findViewById(id);
    }

    /** The titles the row's adapter shows, bound as the row binds them. */
    private static List<String> titles(Activity a, int id) {
        RecyclerView list = list(a, id);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> titles = new ArrayList<>();
        // A list with no adapter gives an empty list; every row is bound into a fresh holder of
        // view type 0.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, i);
            titles.add(((TextView) holder.itemView.findViewById(R.id.track_title)).getText().toString());
        }
        return titles;
    }

    private static Intent music(Activity a) {
        // Takes the next started intent off the queue and checks that it targets MusicActivity.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MusicActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void back(Activity a) {
        // Only the key-down is sent, then posted dialog work is allowed to run.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View frontAd() {
        Dialog latest = ShadowDialog.getLatestDialog();
        // The front-ad dialog is recognised by its front_ads_title view; the result is null when
        // the latest dialog is another one or is no longer showing.
        return latest.isShowing() && latest.findViewById(R.id.front_ads_title) != null ? latest.getWindow().getDecorView() : null;
    }

    @Test
    public void showsBundledOnlineAndLibraryRows() throws Exception {
        // Nine files are created but the library row shows eight distinct names taken from them;
        // the online row shows the six titles from the servers' data in their order.
        String[] nine = new String[9];
        for (int i = 0; i < 9; i++) {
            nine[i] = "track" + i + ".mp3";
        }
        storage(nine);
        MainActivity main = start();
        assertEquals(Arrays.asList(main.getResources().getStringArray(R.array.songlist)), titles(main, R.id.home_rec_offline));
        assertEquals(Arrays.asList("Paper Lanterns", "Northbound", "Salt and Cedar", "Glass Harbor", "Slow Orbit", "Winter Signal"),
                titles(main, R.id.home_rec_online));
        List<String> library = titles(main, R.id.home_rec_msc_lib);
        assertEquals(8, new HashSet<>(library).size());
        assertTrue(Arrays.asList(nine).containsAll(library));
        assertEquals(View.GONE, main.findViewById(R.id.offline_notif_library).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.more_library).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.offline_notif_music).getVisibility());
    }

    @Test
    public void rowsChangeOnlyOnMainThreadAndAScreenClosedWhileLoadingDropsItsDialog() {
        // With the AsyncTask executor paused, runAll finishes the background work but both
        // adapters stay empty until the main looper runs, so the rows are filled only on the main
        // thread.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        background.runAll();
        assertEquals(0, list(main, R.id.home_rec_offline).getAdapter().getItemCount());
        assertEquals(0, list(main, R.id.home_rec_online).getAdapter().getItemCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, list(main, R.id.home_rec_offline).getAdapter().getItemCount());
        assertEquals(6, list(main, R.id.home_rec_online).getAdapter().getItemCount());

        // A second screen destroyed while its loading dialog shows must have dismissed it; its
        // background work then still runs to the end without failing the test.
        ActivityController<MainActivity> rotated = Robolectric.buildActivity(MainActivity.class).setup();
        Dialog loading = ShadowAlertDialog.getLatestAlertDialog();
        rotated.pause().stop().destroy();
        assertFalse(loading.isShowing());
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void offlineWithoutFilesShowsNoticeCardsAndNoOnlineRow() {
        // In offline mode with no files, the three bundled rows still show, the online and library
        // rows stay empty, and notice cards replace the library More button.
        SplashActivity.playOffline = true;
        MainActivity main = start();
        assertEquals(3, titles(main, R.id.home_rec_offline).size());
        assertEquals(Collections.emptyList(), titles(main, R.id.home_rec_online));
        assertEquals(Collections.emptyList(), titles(main, R.id.home_rec_msc_lib));
        assertEquals(View.VISIBLE, main.findViewById(R.id.offline_notif_music).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.offline_notif_library).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.more_library).getVisibility());
    }

    @Test
    public void onlineRowTapWithUnloadedGoogleInterstitialOpensSongAtOnce() {
        // As SplashActivity.initGoogleAds prepares it; no ad fills under Robolectric.
        MobileAds.initialize(context());
        // An interstitial that never fills: the tap must open the song instead of waiting on it.
        SplashActivity.googleInterstitial = new InterstitialAd(context());
        SplashActivity.googleInterstitial.setAdUnitId(SplashActivity.interstitialAdId);
        SplashActivity.googleInterstitial.loadAd(new AdRequest.Builder().build());
        MainActivity main = start();
        // Row 1 is the second track; its extras carry everything MusicActivity.playIntentSong
        // reads for an online song.
        tapRow(list(main, R.id.home_rec_online), 1);
        Intent song = music(main);
        assertEquals("Northbound", song.getStringExtra("songTitle"));
        assertEquals("https://api.example/media/102/stream/progressive", song.getStringExtra("songUrl"));
        assertEquals("online", song.getStringExtra("cat"));
        assertEquals("https://music.example/juno-vale/northbound", song.getStringExtra("songLink"));
        assertEquals("Juno Vale", song.getStringExtra("songUsr"));
        assertEquals("https://api.example/artwork/102-t500x500.jpg", song.getStringExtra("songImg"));
    }

    @Test
    public void eachTapCountsOnceAndReachingAdShowWaitsForFbInterstitialWhoseErrorOpensSong() throws Exception {
        fbConfig();
        File root = storage("a.mp3");
        MainActivity main = start();
        // Tap one (online) makes tapCount 1 and tap two (library) makes it 2, and both open a song
        // at once.
        tapRow(list(main, R.id.home_rec_online), 0);
        // Apart by more than the double-tap timeout, as separate taps.
        idleFor(400);
        assertEquals(1, SplashActivity.tapCount);
        assertEquals("Paper Lanterns", music(main).getStringExtra("songTitle"));
        RecyclerView library = list(main, R.id.home_rec_msc_lib);
        tapRow(library, 0);
        idleFor(400);
        Intent song = music(main);
        assertEquals("a.mp3", song.getStringExtra("songTitle"));
        // Library songs carry their absolute path as songUrl and the file name as the title.
        assertEquals(new File(root.getAbsolutePath(), "a.mp3").getPath(), song.getStringExtra("songUrl"));
        assertEquals("lib", song.getStringExtra("cat"));
        // Tap three reaches adShow 3: nothing starts and a wait dialog shows while the fb
        // interstitial loads. Under Robolectric it errors, and within 1000 ms of looper time the
        // song opens and the dialog closes.
        tapRow(library, 0);
        assertNull(shadowOf(main).getNextStartedActivity());
        Dialog wait = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(wait.isShowing());
        idleFor(1000);
        assertEquals("a.mp3", music(main).getStringExtra("songTitle"));
        assertFalse(wait.isShowing());
    }

    @Test
    public void offlineBundledRowTapOpensSongAtOnce() {
        // Even with adShow 1 and fb, a bundled row opens at once, with the bare mp3 name and the
        // lyric asset path that playIntentSong expects.
        SplashActivity.playOffline = true;
        fbConfig();
        SplashActivity.adShow = 1;
        MainActivity main = start();
        tapRow(list(main, R.id.home_rec_offline), 2);
        Intent song = music(main);
        assertEquals("Night Harbor", song.getStringExtra("songTitle"));
        assertEquals("night_harbor.mp3", song.getStringExtra("songUrl"));
        assertEquals("lyrics/night_harbor.txt", song.getStringExtra("songLrc"));
        assertEquals("offline", song.getStringExtra("cat"));
    }

    @Test
    public void moreButtonsOpenListsAndOnlineMoreNeedsOnlineMode() throws Exception {
        storage("a.mp3");
        MainActivity main = start();
        // Each More button opens MusicActivity with its category, which chooses the tab it opens
        // on.
        int[] buttons = {R.id.more_offline, R.id.more_online, R.id.more_library};
        String[] cats = {"offline", "online", "lib"};
        for (int i = 0; i < 3; i++) {
            click(main.findViewById(buttons[i]));
            assertEquals(cats[i], music(main).getStringExtra("cat"));
        }
        // In offline mode the online More button only shows a toast and starts nothing.
        SplashActivity.playOffline = true;
        MainActivity offline = start();
        click(offline.findViewById(R.id.more_online));
        assertEquals("Sorry, this feature just for Online Mode", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(offline).getNextStartedActivity());
    }

    @Test
    public void menuPolicyOpensPolicyScreenWithPolicyText() throws Exception {
        MainActivity main = start();
        shadowOf(main).clickMenuItem(R.id.menu_policy);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PolicyActivity.class.getName(), next.getComponent().getClassName());
        // The policy screen is built from the very intent the menu item started, and its text must
        // equal the asset file read from the source tree.
        PolicyActivity policy = Robolectric.buildActivity(PolicyActivity.class, next).setup().get();
        assertEquals(Files.readString(Path.of("src/main/assets/policy.txt")), text(policy.getWindow().getDecorView(), R.id.policy_text));
    }

    @Test
    public void menuShareAndRateUseStoreLinks() {
        MainActivity main = start();
        // Share offers the store page link as plain text through a chooser; rate views the market:
        // link.
        shadowOf(main).clickMenuItem(R.id.menu_share);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(STORE, share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(main).clickMenuItem(R.id.menu_rate);
        Intent rate = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=" + PKG, rate.getDataString());

        // A device without a store app: only a browser handles the web link.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Main";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE)), browser);
        shadowOf(main).clickMenuItem(R.id.menu_rate);
        assertEquals(STORE, shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void backShowsRateDialogWhoseYesOpensStoreAndStayHereCloses() {
        MainActivity main = start();
        // The first back press shows the rate dialog, whose positive button closes it and opens
        // the store.
        back(main);
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Rate Juno Vale Songs", text(rate.getWindow().getDecorView(), R.id.title));
        assertEquals("Remind Me Later", rate.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        click(rate.getButton(AlertDialog.BUTTON_POSITIVE));
        assertFalse(rate.isShowing());
        assertEquals("market://details?id=" + PKG, shadowOf(main).getNextStartedActivity().getDataString());

        // A second press builds a new dialog; its neutral button closes it without starting
        // anything or finishing the screen.
        back(main);
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(rate, again);
        click(again.getButton(AlertDialog.BUTTON_NEUTRAL));
        assertFalse(again.isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(main.isFinishing());
    }

    @Test
    public void nativeAdAreaFollowsAdsMain() {
        // The native area is hidden for a provider it does not handle, holds a StartApp Mrec as
        // its last child for stap, and for fb is shown first and then hidden after 600 ms of
        // looper time.
        SplashActivity.mainAdsProvider = "none";
        assertEquals(View.GONE, start().findViewById(R.id.lytNative).getVisibility());

        SplashActivity.mainAdsProvider = "stap";
        ViewGroup stap = start().findViewById(R.id.lytNative);
        assertEquals(View.VISIBLE, stap.getVisibility());
        assertTrue(stap.getChildAt(stap.getChildCount() - 1) instanceof Mrec);

        fbConfig();
        View fb = start().findViewById(R.id.lytNative);
        assertEquals(View.VISIBLE, fb.getVisibility());
        idleFor(600);
        assertEquals(View.GONE, fb.getVisibility());
    }

    @Test
    public void frontAdShowsTwoSecondsAfterStartOnlyWhenOnAndAllowed() {
        // The front-ad dialog appears between 1.9 s and 2.1 s after start, and only when
        // frontAdsStatus is "y" and ads are allowed; with either one off, none shows within 3 s.
        SplashActivity.frontAdsStatus = "y";
        start();
        idleFor(1900);
        assertNull(frontAd());
        idleFor(200);
        assertEquals("Another Player", text(frontAd(), R.id.front_ads_title));
        assertEquals("A sample app shown by the front-ad dialog.", text(frontAd(), R.id.front_ads_desc));

        SplashActivity.adsAllowed = false;
        start();
        idleFor(3000);
        assertNull(frontAd());

        SplashActivity.adsAllowed = true;
        SplashActivity.frontAdsStatus = "n";
        start();
        idleFor(3000);
        assertNull(frontAd());
    }

    @Test
    public void mp3NamesAndLibraryScanFollowExtensionAndFolderRules() throws Exception {
        // The library scan keeps only b.mp3, d.ogg and e.aac: upper- and mixed-case extensions,
        // .wav, dot-named files and folders, and any Android folder are all skipped.
        File root = storage("Music/a.MP3", "Music/b.mp3", "Music/c.Mp3", "Music/d.ogg", "e.aac", "f.wav",
                ".g.mp3", ".cache/h.mp3", "Android/i.mp3", "Music/Android/j.mp3");
        SplashActivity.playOffline = true;
        MainActivity main = start();
        assertEquals(new HashSet<>(Arrays.asList("b.mp3", "d.ogg", "e.aac")), new HashSet<>(titles(main, R.id.home_rec_msc_lib)));
        // listMp3Names on Music gives a.MP3 and b.mp3 but not c.Mp3, d.ogg or Music/Android/j.mp3,
        // and an empty list for a missing folder.
        List<String> names = main.listMp3Names(root + "/Music");
        Collections.sort(names);
        assertEquals(Arrays.asList("a.MP3", "b.mp3"), names);
        assertEquals(Collections.emptyList(), main.listMp3Names(root + "/none"));
        // Scanning a missing folder passes as long as nothing is thrown.
        main.scanMp3Files(new File(root, "none"));
    }

    @Test
    public void recyclerTouchListenerReportsRowTapsOnly() {
        SplashActivity.playOffline = true;
        MainActivity main = start();
        RecyclerView row = list(main, R.id.home_rec_offline);
        List<Integer> taps = new ArrayList<>();
        // A tap on row 1 is reported with its position; a tap at the list's right edge, where no
        // row lies, must not be reported at all.
        row.addOnItemTouchListener(new RecyclerTouchListener(main, row, new RecyclerTouchListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                taps.add(position);
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));
        tapRow(row, 1);
        float x = row.getWidth() - 1;
        float y = row.getHeight() / 2f;
        // Guards the assumption that the right edge is free of rows.
        assertNull(row.findChildViewUnder(x, y));
        long now = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(1), taps);
    }
}
