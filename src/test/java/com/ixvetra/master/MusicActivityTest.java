/*
 * Drives MusicActivity under Robolectric through its song lists, mini and full player, search,
 * sharing and ad rows, and checks what the screen shows and what the shadow MediaPlayer was given.
 * setUp writes the shared static settings on SplashActivity and MainActivity. Each test then opens
 * the activity with intent extras, finds a tab's RecyclerView through its fragment, and waits for
 * background loads and loading dialogs to finish. It then taps rows and compares the player's data
 * source and state. MusicActivity exposes its player views and mediaPlayer as static fields, so
 * the tests read them directly, and main-looper time is advanced explicitly so tap gaps and
 * playback progress are deterministic.
 */
package com.ixvetra.master;

import static com.ixvetra.master.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.ixvetra.master.activity.MainActivity;
import com.ixvetra.master.activity.MusicActivity;
import com.ixvetra.master.activity.SplashActivity;
import com.ixvetra.master.fragment.ArtistTracksFragment;
import com.ixvetra.master.fragment.AssetMusicFragment;
import com.ixvetra.master.fragment.LocalMusicFragment;
import com.ixvetra.master.fragment.SearchTracksFragment;
import com.paradox.mjackson.mp3.offline.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class MusicActivityTest extends AppTestSupport {

    /**
     * Text the mini player title shows when a chosen track can't be played; the artist-tracks test
     * waits for it after the servers are stopped.
     */
    static final String SORRY = "Sorry.. This song can't playing. Please select other song...";

    @Before
    public void setUp() {
        // Servers start before resetApp and are then given the catalogue under stubs/data, so
        // every test begins from the same track data; tests that need other data replace
        // catalogueFile afterwards.
        StandInServers.start();
        resetApp();
        StandInServers.catalogueFile = Path.of("stubs/data/catalogue.tsv");
        SplashActivity.musicAdsProvider = "ad";
        SplashActivity.musicInterstitialAdId = "AD_INTER_UNIT";
        SplashActivity.musicNativeAdId = "AD_NATIVE_UNIT";
        // adShow 3 is also the number of taps tapUntilAd makes on one row before an interstitial
        // is expected.
        SplashActivity.adShow = 3;
        SplashActivity.adsAllowed = true;
        MainActivity.clientId = SplashActivity.clientIdOne;
        // Every source reports a 60000 ms duration and 0 ms preparation, so the full player shows
        // 01:00 as the total and completes once the looper runs past 60 seconds.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Asset fds are told apart by their offset in the APK.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    @Test
    public void bundledSongTapShowsLyricsAndPlaysAsset() throws IOException {
        // With the "ad" provider the bundled list has four rows, the ad row at index 1, so three
        // are songs; under "stap" the same list counts 3.
        RecyclerView songs = list(open("cat", "offline"), AssetMusicFragment.class);
        assertEquals(4, songs.getAdapter().getItemCount());
        assertEquals(List.of(1), adRows(songs));
        // Row 0 is a song, so tapping it loads its lyrics asset, shows the mini player and starts
        // the asset whose descriptor offset matches asset().
        tap(songs, 0);
        assertEquals(lyrics("lyrics/first_light.txt"), MusicActivity.lyricText.getText().toString());
        assertEquals(View.VISIBLE, MusicActivity.miniPlayer.getVisibility());
        assertEquals("First Light", MusicActivity.miniTitle.getText().toString());
        assertPlaying(asset("mp3/first_light.mp3"));
    }

    @Test
    public void myMusicListsStorageFilesAndTapPlaysFile() throws IOException {
        // An empty file under Music in external storage is enough for LocalMusicFragment to list
        // it.
        File file = storageFile("Music/road.mp3");
        MusicActivity music = open("cat", "lib");
        // "lib" opens the pager on tab 1, labelled My Music.
        assertEquals(1, ((ViewPager) music.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("My Music", ((TabLayout) music.findViewById(R.id.tabs)).getTabAt(1).getText().toString());
        RecyclerView files = list(music, LocalMusicFragment.class);
        // loaded() waits for the storage scan and its loading dialog before row 0 is read.
        loaded();
        assertEquals("road.mp3", rowText(files, 0, R.id.track_title));
        tap(files, 0);
        assertEquals("road.mp3", MusicActivity.miniTitle.getText().toString());
        // Local files are played by path, so the expected source is built from the same path
        // string.
        assertPlaying(DataSource.toDataSource(file.getPath()));
        // For a local file the shared text is this package's store page rather than a track link.
        click(MusicActivity.miniPlayer);
        click(MusicActivity.shareButton);
        assertEquals("http://play.google.com/store/apps/details?id=" + music.getPackageName(), shared(music));
    }

    @Test
    public void artistTracksTapResolvesStreamAndFailureShowsSorry() {
        // "online" opens the pager on tab 2, the artist track list fetched from StandInServers.
        MusicActivity music = open("cat", "online");
        assertEquals(2, ((ViewPager) music.findViewById(R.id.pager)).getCurrentItem());
        RecyclerView tracks = list(music, ArtistTracksFragment.class);
        loaded();
        // Eight rows include the ad row at index 1; under "stap", where no ad row is added, the
        // same list counts 7.
        assertEquals(8, tracks.getAdapter().getItemCount());
        assertEquals(List.of(1), adRows(tracks));
        assertEquals("Paper Lanterns", rowText(tracks, 0, R.id.track_title));
        assertEquals("03:07", rowText(tracks, 0, R.id.track_duration));
        tap(tracks, 0);
        // The stream is resolved before playback starts, so the test waits for STARTED instead of
        // asserting at once.
        waitUntil(() -> shadowOf(MusicActivity.mediaPlayer).getState() == State.STARTED);
        // The played URL differs from anything shown in the row, so the source comes from the
        // resolve step.
        assertPlaying(DataSource.toDataSource("https://api.example/stream/101.mp3"));
        assertEquals("Paper Lanterns", MusicActivity.miniTitle.getText().toString());
        click(MusicActivity.shareButton);
        // For an online track the shared text is the track's own page link.
        assertEquals("https://music.example/juno-vale/paper-lanterns", shared(music));
        // With the servers stopped the next resolve fails; index 2 is tapped because index 1 is
        // the ad row, and the result is the SORRY title with nothing playing.
        StandInServers.stop();
        tap(tracks, 2);
        waitUntil(() -> SORRY.equals(MusicActivity.miniTitle.getText().toString()));
        assertFalse(MusicActivity.mediaPlayer.isPlaying());
    }

    @Test
    public void searchListsMatchesTapPlaysNoMatchListsNothingAndNewSearchShowsNewResults() {
        MusicActivity music = open("cat", "offline");
        SearchView search = music.findViewById(R.id.search_view);
        // Submitting the query (second argument true) shows the results panel and fills
        // SearchTracksFragment's list.
        search.setQuery("iron meadow", true);
        loaded();
        assertEquals(View.VISIBLE, music.findViewById(R.id.search_results).getVisibility());
        RecyclerView results = list(music, SearchTracksFragment.class);
        assertEquals("Iron Meadow", rowText(results, 0, R.id.track_title));
        tap(results, 0);
        waitUntil(() -> shadowOf(MusicActivity.mediaPlayer).getState() == State.STARTED);
        assertPlaying(DataSource.toDataSource("https://api.example/stream/201.mp3"));
        // A query with no match leaves the list empty, with no ad row, and the next query replaces
        // the results instead of adding to them.
        search.setQuery("zzqx", true);
        loaded();
        assertEquals(0, list(music, SearchTracksFragment.class).getAdapter().getItemCount());
        search.setQuery("blue hour", true);
        loaded();
        assertEquals("Blue Hour Drive", rowText(list(music, SearchTracksFragment.class), 0, R.id.track_title));
    }

    @Test
    public void playerPlayPauseProgressSeekCompletionShareAndBack() {
        MusicActivity music = open("cat", "offline");
        tap(list(music, AssetMusicFragment.class), 0);
        click(MusicActivity.miniPlayer);
        assertEquals(View.VISIBLE, MusicActivity.playerLayout.getVisibility());
        // After 5400 ms elapsed reads 00:05, and the seek bar, on a 0..100 scale of the 60000 ms
        // track, reads 8: that matches the 5 whole seconds shown (8.3 percent), not the 9 percent
        // 5.4 s would give.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5400));
        SeekBar seek = music.findViewById(R.id.player_seek);
        assertEquals("00:05", text(music, R.id.player_elapsed));
        assertEquals("01:00", text(music, R.id.player_total));
        assertEquals(8, seek.getProgress());
        // A green equalizer marks playback; once paused, the full player's equalizer turns gray.
        assertEquals(Color.GREEN, color(MusicActivity.miniEqualizer));

        // Pausing from the mini button and resuming from the full player's button keep both labels
        // in step, so both controls act on the one shared player.
        click(MusicActivity.miniPlayButton);
        assertFalse(MusicActivity.mediaPlayer.isPlaying());
        assertEquals("Play", MusicActivity.miniPlayButton.getText().toString());
        assertEquals("Play", text(music, R.id.player_play));
        assertEquals(Color.GRAY, color(MusicActivity.playerEqualizer));
        click(music.findViewById(R.id.player_play));
        assertTrue(MusicActivity.mediaPlayer.isPlaying());
        assertEquals("Pause", MusicActivity.miniPlayButton.getText().toString());

        // The drag goes through the listener the shadow captured: progress 50 on the percent scale
        // seeks to 30000 of 60000 ms, shown as 00:30 once the looper runs.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seek).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seek);
        seek.setProgress(50);
        drag.onStopTrackingTouch(seek);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("00:30", text(music, R.id.player_elapsed));
        // From 00:30, 31 more seconds passes the 60 s end, so completion fires and the button
        // returns to Play.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals("Play", MusicActivity.miniPlayButton.getText().toString());

        // Here each click on the share button flips the lyric scroll, GONE then VISIBLE.
        click(MusicActivity.shareButton);
        assertEquals(View.GONE, MusicActivity.lyricScroll.getVisibility());
        click(MusicActivity.shareButton);
        assertEquals(View.VISIBLE, MusicActivity.lyricScroll.getVisibility());

        // The first back press only closes the full player; the second finishes the activity and
        // leaves the player in END, so it was released.
        music.onBackPressed();
        assertEquals(View.GONE, MusicActivity.playerLayout.getVisibility());
        assertFalse(music.isFinishing());
        music.onBackPressed();
        assertTrue(music.isFinishing());
        assertEquals(State.END, shadowOf(MusicActivity.mediaPlayer).getState());
    }

    @Test
    public void musicInterstitialOfStartAppAndAudienceNetworkThenSongPlays() throws IOException {
        // With "stap", after adShow taps on the same song the interstitial step runs, tapCount is
        // back to 0 and the song plays at once.
        SplashActivity.musicAdsProvider = "stap";
        RecyclerView songs = list(open("cat", "offline"), AssetMusicFragment.class);
        tapUntilAd(songs, 0);
        assertEquals(0, SplashActivity.tapCount);
        assertPlaying(asset("mp3/first_light.mp3"));

        // With "fb" the player is still IDLE right after the last tap; the second song plays only
        // after one more second of looper time.
        SplashActivity.musicAdsProvider = "fb";
        tapUntilAd(songs, 1);
        assertEquals(State.IDLE, shadowOf(MusicActivity.mediaPlayer).getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertPlaying(asset("mp3/paper_rivers.mp3"));
    }

    @Test
    public void songOpenedFromMainScreenPlaysAtOnce() throws IOException {
        // The songTitle, songUrl and songLrc extras make the activity play without a tap; for
        // "offline" the bare file name is matched to the mp3 asset, as the asset() comparison
        // shows.
        open("cat", "offline", "songTitle", "First Light", "songUrl", "first_light.mp3", "songLrc", "lyrics/first_light.txt");
        assertEquals("First Light", MusicActivity.miniTitle.getText().toString());
        assertEquals(lyrics("lyrics/first_light.txt"), MusicActivity.lyricText.getText().toString());
        assertPlaying(asset("mp3/first_light.mp3"));

        File file = storageFile("road.mp3");
        // For "lib" songUrl is an absolute storage path, played as given.
        open("cat", "lib", "songTitle", "road.mp3", "songUrl", file.getPath());
        assertPlaying(DataSource.toDataSource(file.getPath()));

        // For "online" songUrl is a media URL, but a different stream URL ends up playing, so it
        // is resolved first and the test waits for STARTED.
        open("cat", "online", "songTitle", "Northbound", "songUrl", "https://api.example/media/102/stream/progressive",
                "songLink", "https://music.example/juno-vale/northbound", "songUsr", "Juno Vale", "songImg", "https://api.example/artwork/102-t500x500.jpg");
        waitUntil(() -> shadowOf(MusicActivity.mediaPlayer).getState() == State.STARTED);
        assertPlaying(DataSource.toDataSource("https://api.example/stream/102.mp3"));
        assertEquals("Northbound", MusicActivity.miniTitle.getText().toString());
    }

    @Test
    public void adRowsInSongListsByProviderAndMode() throws IOException {
        // Twenty storage files give 23 rows with the "ad" provider: ad rows at 1, 11 and 19 add
        // three to the twenty files.
        for (int i = 0; i < 20; i++) {
            storageFile("Music/song" + i + ".mp3");
        }
        RecyclerView files = list(open("cat", "lib"), LocalMusicFragment.class);
        loaded();
        assertEquals(23, files.getAdapter().getItemCount());
        assertEquals(List.of(1, 11, 19), adRows(files));

        // Under "stap" no ad rows are added: 3 bundled songs, 20 files and 7 artist tracks, one
        // fewer than the 8 counted with the ad row.
        SplashActivity.musicAdsProvider = "stap";
        MusicActivity music = open("cat", "lib");
        loaded();
        assertEquals(List.of(3, 20, 7), rowCounts(music, AssetMusicFragment.class, LocalMusicFragment.class, ArtistTracksFragment.class));

        // With playOffline on, the lists hold 3 and 20 rows although the provider is "ad" again,
        // so offline mode adds no ad rows.
        SplashActivity.musicAdsProvider = "ad";
        SplashActivity.playOffline = true;
        music = open("cat", "lib");
        loaded();
        assertEquals(List.of(3, 20), rowCounts(music, AssetMusicFragment.class, LocalMusicFragment.class));
    }

    @Test
    public void listsChangeOnlyOnMainThreadAfterBackgroundLoad() throws IOException {
        storageFile("Music/road.mp3");
        // AsyncTask work is held in a PausedExecutorService so the test decides when background
        // loads run.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        MusicActivity music = open("cat", "lib");
        ((SearchView) music.findViewById(R.id.search_view)).setQuery("iron meadow", true);
        // Idling first lets the activity queue its loads and the search; runAll executes them, but
        // the adapters still report 0 because results are handed back to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        background.runAll();
        assertEquals(List.of(0, 0, 0), rowCounts(music, LocalMusicFragment.class, ArtistTracksFragment.class, SearchTracksFragment.class));
        // Only after this idle do the lists show 2 local rows (one file plus the ad row at index
        // 1), 8 artist rows and 2 search rows.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(2, 8, 2), rowCounts(music, LocalMusicFragment.class, ArtistTracksFragment.class, SearchTracksFragment.class));
    }

    @Test
    public void onlineParseLastProgressiveWinsMissingKeyKeepsEarlierTracksAndNoTrackListsNothing() throws IOException {
        // The first row has seven tab-separated fields ending in two presets; the second ends in
        // an empty sixth field, and the third stops after five.
        Path catalogue = Files.createTempFile("catalogue", ".tsv");
        Files.writeString(catalogue, "301\tAlpha\tJuno Vale\t1000\thttps://music.example/a\thttps://api.example/artwork/301-large.jpg\tmp3_64,mp3_128\n"
                + "302\tBeta\tJuno Vale\t1000\thttps://music.example/b\t\n"
                + "303\tGamma\tJuno Vale\t1000\thttps://music.example/c\n");
        StandInServers.catalogueFile = catalogue;
        RecyclerView tracks = list(open("cat", "online"), ArtistTracksFragment.class);
        loaded();
        // Only two rows result, and the played stream carries mp3_128, the later of the two
        // presets listed for Alpha.
        assertEquals(2, tracks.getAdapter().getItemCount());
        assertEquals("Alpha", rowText(tracks, 0, R.id.track_title));
        tap(tracks, 0);
        waitUntil(() -> shadowOf(MusicActivity.mediaPlayer).getState() == State.STARTED);
        assertPlaying(DataSource.toDataSource("https://api.example/stream/301.mp3?preset=mp3_128"));

        // An empty catalogue yields an empty list, with no ad row either.
        Files.writeString(catalogue, "");
        tracks = list(open("cat", "online"), ArtistTracksFragment.class);
        loaded();
        assertEquals(0, tracks.getAdapter().getItemCount());
    }

    /**
     * Extras come as alternating key and value strings; an odd count throws
     * ArrayIndexOutOfBoundsException. setup() runs create, start, resume and visible, so views and
     * fragments exist on return.
     */
    private static MusicActivity open(String... extras) {
        Intent intent = new Intent(context(), MusicActivity.class);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return Robolectric.buildActivity(MusicActivity.class, intent).setup().get();
    }

    /**
     * Searches the attached fragments; the match must already have its view, since getView() is
     * dereferenced, and a missing type fails with the class name.
     */
    private static RecyclerView list(MusicActivity music, Class<? extends Fragment> type) {
        for (Fragment fragment : music.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView().findViewById(R.id.recViewMusic);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Waits until every loading dialog the lists showed is dismissed. */
    private static void loaded() {
        // Idle first so loads started by the last action can show their dialogs, then wait until
        // none shown so far is still showing.
        shadowOf(Looper.getMainLooper()).idle();
        waitUntil(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    /**
     * View type 1 marks an ad row; positions are collected in order, so an empty result means no
     * ads.
     */
    private static List<Integer> adRows(RecyclerView list) {
        List<Integer> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (list.getAdapter().getItemViewType(i) == 1) {
                rows.add(i);
            }
        }
        return rows;
    }

    @SafeVarargs
    private static List<Integer> rowCounts(MusicActivity music, Class<? extends Fragment>... types) {
        List<Integer> counts = new ArrayList<>();
        for (Class<? extends Fragment> type : types) {
            counts.add(list(music, type).getAdapter().getItemCount());
        }
        return counts;
    }

    /**
     * 100 ms of looper time lets the list lay out; findViewByPosition returns null for a row not
     * laid out, which would throw here.
     */
    private static String rowText(RecyclerView list, int position, int id) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return ((TextView) list.getLayoutManager().findViewByPosition(position).findViewById(id)).getText().toString();
    }

    private static void tap(RecyclerView list, int position) {
        // Apart by more than the double-tap timeout, or the gesture detector takes a double tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        tapRow(list, position);
    }

    /**
     * Taps the same row adShow times, each after the 400 ms gap, the count after which the tests
     * expect an interstitial.
     */
    private static void tapUntilAd(RecyclerView list, int position) {
        for (int i = 0; i < SplashActivity.adShow; i++) {
            tap(list, position);
        }
    }

    /**
     * A track counts as playing only if the player holds exactly this source, is STARTED and the
     * mini button offers Pause.
     */
    private static void assertPlaying(DataSource source) {
        assertEquals(source, shadowOf(MusicActivity.mediaPlayer).getDataSource());
        assertEquals(State.STARTED, shadowOf(MusicActivity.mediaPlayer).getState());
        assertEquals("Pause", MusicActivity.miniPlayButton.getText().toString());
    }

    /**
     * Names the source the way setUp's transform does, from the descriptor's start offset in the
     * APK, so it matches only the same asset file.
     */
    private static DataSource asset(String path) throws IOException {
        try (AssetFileDescriptor fd = context().getAssets().openFd(path)) {
            return DataSource.toDataSource("asset@" + fd.getStartOffset());
        }
    }

    /**
     * Reads the whole asset into a String with the platform default charset.
     */
    private static String lyrics(String path) throws IOException {
        return new String(context().getAssets().open(path).readAllBytes());
    }

    /**
     * Creates parent folders and an empty file in external storage; an existing file is left as it
     * is and still returned.
     */
    private static File storageFile(String name) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    /**
     * Sharing starts a chooser, and the shared text is EXTRA_TEXT of the intent wrapped in
     * EXTRA_INTENT; each call consumes one started activity.
     */
    private static String shared(MusicActivity music) {
        Intent chooser = shadowOf(music).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    private static String text(MusicActivity music, int id) {
        return ((TextView) music.findViewById(id)).getText().toString();
    }

    /**
     * Expects a ColorDrawable background; any other drawable throws ClassCastException.
     */
    private static int color(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }
}
