/*
 * Builds the home screen with three horizontal song rows: bundled songs from string-array
 * resources, up to eight audio files found on external storage, and, unless
 * SplashActivity.playOffline is set, tracks fetched from a search endpoint. onCreate wires the
 * rows and adapters, then LoadSongsTask fills the lists off the main thread and notifies the
 * adapters. Tapping a row item opens MusicActivity with song extras, routed through startWithAd or
 * startWithFbInterstitial according to SplashActivity.mainAdsProvider and the shared tap counter.
 * The same provider string picks the native ad, the StartApp placements and what onDestroy
 * releases, and the back key opens a rate-or-exit dialog.
 */
package com.ixvetra.master.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdExtendedListener;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.ixvetra.master.RecyclerTouchListener;
import com.ixvetra.master.adapter.HomeTrackAdapter;
import com.ixvetra.master.adapter.RecentTrackAdapter;
import com.ixvetra.master.adapter.SimpleTrackAdapter;
import com.ixvetra.master.model.AssetSong;
import com.ixvetra.master.model.LibrarySong;
import com.ixvetra.master.model.OnlineSong;
import com.paradox.mjackson.mp3.offline.R;
import com.startapp.sdk.ads.banner.Mrec;
import com.startapp.sdk.adsbase.Ad;
import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every ad and offline decision in this activity reads static fields of SplashActivity at the
 * moment it runs, so those values must be set before this activity is created.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * songTitle, songUrl and songLyric hold the offline song tapped last, and libSongTitle and
     * libSongUrl the library song tapped last. artist is turned into the search term and
     * apiBaseUrl prefixes the request url in LoadSongsTask.
     */
    String artist, apiBaseUrl, songTitle, songUrl, songLyric, libSongTitle, libSongUrl;
    /**
     * songTitles, songUrls and songLyrics are parallel arrays read with one shared index in
     * doInBackground, so entry i of each describes the same song, and the other two arrays need at
     * least as many entries as songTitles or that loop throws ArrayIndexOutOfBoundsException.
     */
    String[] songTitles;
    String[] songUrls;
    String[] songLyrics;
    /**
     * Created only when the provider is "stap"; the ad is shown as soon as it arrives.
     */
    public StartAppAd startAppAd;
    /**
     * The Google native ad now on screen; a newly loaded one destroys this one before replacing
     * it, and onDestroy destroys the last one.
     */
    public UnifiedNativeAd nativeAd;
    FrameLayout templateContainer;

    private RelativeLayout nativeAdLayout;
    private NativeAdLayout fbNativeAdLayout;
    private LinearLayout fbNativeAdView;
    private RelativeLayout adChoicesContainer;

    /**
     * Static, so the id picked by the latest onCreate is the one every later search request uses.
     */
    public static String clientId;
    RecyclerView offlineRecycler, onlineRecycler, libraryRecycler;
    ProgressDialog loadingDialog, adLoadingDialog;
    RelativeLayout bannerContainer;
    CardView offlineNotifCard, libraryNotifCard;
    HomeTrackAdapter onlineAdapter;
    RecentTrackAdapter offlineAdapter;
    SimpleTrackAdapter libraryAdapter;
    /**
     * The adapters keep these exact list objects, so they are filled in place by onPostExecute and
     * never reassigned after onCreate.
     */
    ArrayList<OnlineSong> onlineSongs;
    ArrayList<AssetSong> offlineSongs;
    ArrayList<LibrarySong> librarySongs;
    Button moreOfflineButton, moreOnlineButton, moreLibraryButton;
    /**
     * Computed once when the class loads, from the external storage root plus "/Download"; a root
     * of /storage/emulated/0 gives /storage/emulated/0/Download.
     */
    public static String downloadDir = Environment.getExternalStorageDirectory() + File.separator + "Download";
    /**
     * scanMp3Files appends every match here; the library row shows only the first eight, and
     * onPostExecute uses its size to decide whether the empty-library notice appears.
     */
    private ArrayList<File> localFiles = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The StartApp ad is loaded in AUTOMATIC mode and shown in the receive callback; a failed
        // load is ignored, so the screen simply opens without it.
        if(SplashActivity.mainAdsProvider.equals("stap")){
            startAppAd = new StartAppAd(this);
            startAppAd.loadAd(StartAppAd.AdMode.AUTOMATIC, new AdEventListener() {
                @Override
                public void onReceiveAd(Ad ad) {
                    startAppAd.showAd();
                }
                @Override
                public void onFailedToReceiveAd(Ad ad) {
                }
            });
        }

        offlineRecycler = findViewById(R.id.home_rec_offline);
        onlineRecycler = findViewById(R.id.home_rec_online);
        libraryRecycler = findViewById(R.id.home_rec_msc_lib);
        moreOfflineButton = findViewById(R.id.more_offline);
        moreOnlineButton = findViewById(R.id.more_online);
        moreLibraryButton = findViewById(R.id.more_library);
        bannerContainer = findViewById(R.id.adsBannerContainer);
        offlineNotifCard = findViewById(R.id.offline_notif_music);
        libraryNotifCard = findViewById(R.id.offline_notif_library);
        nativeAdLayout = findViewById(R.id.lytNative);
        templateContainer = findViewById(R.id.my_template);
        fbNativeAdLayout = findViewById(R.id.native_ad_container);
        adChoicesContainer = findViewById(R.id.ad_choices_container);

        artist = getResources().getString(R.string.artist);
        apiBaseUrl = getResources().getString(R.string.berudu);

        // Pick a client id at random from the configured ones
        String[] clientIds = new String[]{SplashActivity.clientIdOne, SplashActivity.clientIdTwo, SplashActivity.clientIdThree, SplashActivity.clientIdFour};
        // Math.random() lies in [0, 1), so multiplying by 4 gives [0, 4) and the cast truncates to
        // 0..3, each equally likely; for example 0.8 gives 3.2, then index 3 and clientIdFour.
        clientId = clientIds[(int) (Math.random() * clientIds.length)];

        songTitles = getResources().getStringArray(R.array.songlist);

        songUrls = getResources().getStringArray(R.array.songsrc);

        songLyrics = getResources().getStringArray(R.array.songlyric);

        // A span count of 1 combined with HORIZONTAL orientation makes each grid behave as a
        // single horizontal row.
        GridLayoutManager offlineLayoutManager = new GridLayoutManager(this, 1);
        GridLayoutManager onlineLayoutManager = new GridLayoutManager(this, 1);
        GridLayoutManager libraryLayoutManager = new GridLayoutManager(this, 1);

        offlineLayoutManager.setOrientation(GridLayoutManager.HORIZONTAL);
        offlineRecycler.setLayoutManager(offlineLayoutManager);
        offlineRecycler.setItemAnimator(new DefaultItemAnimator());
        offlineRecycler.setHasFixedSize(true);
        // Item taps come through RecyclerTouchListener rather than the adapters, so the position
        // it reports is used directly as an index into the matching activity list.
        offlineRecycler.addOnItemTouchListener(new RecyclerTouchListener(this, offlineRecycler, new RecyclerTouchListener.OnItemClickListener() {

            @Override
            public void onItemClick(View view, int position) {
                // The adapter holds this same list, so the tapped position maps to the item on
                // screen.
                final AssetSong song = offlineSongs.get(position);
                songTitle = song.getTitle();
                songUrl = song.getSource();
                songLyric = song.getLyricFile();
                // MusicActivity receives the title, source, lyric file and a "cat" value naming
                // which row the song came from.
                final Intent intent = new Intent(MainActivity.this, MusicActivity.class);
                intent.putExtra("songTitle", songTitle);
                intent.putExtra("songUrl", songUrl);
                intent.putExtra("songLrc", songLyric);
                intent.putExtra("cat", "offline");
                // In offline mode no interstitial is shown. With "ad" a preloaded interstitial is
                // used. Any other network counts taps in SplashActivity.tapCount and tries an
                // interstitial once the count reaches adShow. Nothing in this class
                // resets the count.
                if (SplashActivity.playOffline) {
                    startActivity(intent);
                } else if (SplashActivity.mainAdsProvider.equals("ad")) {
                    startWithAd(intent);
                } else {
                    // Example: with adShow 3 and a starting count of 0, the first two taps open
                    // the player directly and the third tries the interstitial.
                    SplashActivity.tapCount++;
                    if (SplashActivity.tapCount >= SplashActivity.adShow) {
                        startWithFbInterstitial(intent);
                    } else {
                        startActivity(intent);
                    }
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));
        onlineLayoutManager.setOrientation(GridLayoutManager.HORIZONTAL);
        onlineRecycler.setLayoutManager(onlineLayoutManager);
        onlineRecycler.setItemAnimator(new DefaultItemAnimator());
        onlineRecycler.setHasFixedSize(true);
        // The online row has an adapter only in online mode, so this listener never checks
        // playOffline.
        onlineRecycler.addOnItemTouchListener(new RecyclerTouchListener(this, onlineRecycler, new RecyclerTouchListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                final OnlineSong song = onlineSongs.get(position);
                // The count rises before the provider check, so taps here still add to it even
                // when the "ad" interstitial is used.
                SplashActivity.tapCount++;
                final Intent intent = new Intent(MainActivity.this, MusicActivity.class);
                intent.putExtra("songTitle", song.getTitle());
                intent.putExtra("songUrl", song.getStreamUrl());
                intent.putExtra("cat", "online");
                intent.putExtra("songLink", song.getPermalinkUrl());
                intent.putExtra("songUsr", song.getArtist());
                intent.putExtra("songImg", song.getImageUrl());

                if (SplashActivity.mainAdsProvider.equals("ad")) {
                    startWithAd(intent);
                } else {
                    if (SplashActivity.tapCount >= SplashActivity.adShow) {
                        startWithFbInterstitial(intent);
                    } else {
                        startActivity(intent);
                    }
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));

        libraryLayoutManager.setOrientation(GridLayoutManager.HORIZONTAL);
        libraryRecycler.setLayoutManager(libraryLayoutManager);
        libraryRecycler.setItemAnimator(new DefaultItemAnimator());
        libraryRecycler.setHasFixedSize(true);
        libraryRecycler.addOnItemTouchListener(new RecyclerTouchListener(this, libraryRecycler, new RecyclerTouchListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // A library song passes its file path as songUrl and carries no lyric extra; "cat"
                // is "lib".
                final LibrarySong song = librarySongs.get(position);
                libSongTitle = song.getTitle();
                libSongUrl = song.getPath();
                Intent intent = new Intent(MainActivity.this, MusicActivity.class);
                intent.putExtra("songTitle", libSongTitle);
                intent.putExtra("songUrl", libSongUrl);
                intent.putExtra("cat", "lib");

                if (SplashActivity.playOffline) {
                    startActivity(intent);
                } else if (SplashActivity.mainAdsProvider.equals("ad")) {
                    startWithAd(intent);
                } else {
                    SplashActivity.tapCount++;
                    if (SplashActivity.tapCount >= SplashActivity.adShow) {
                        startWithFbInterstitial(intent);
                    } else {
                        startActivity(intent);
                    }
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));

        // The lists must exist before the adapters below are built, because each adapter keeps the
        // reference it is given; the click listeners above read the fields only at tap time, so
        // creating them earlier is harmless.
        librarySongs = new ArrayList<>();
        onlineSongs = new ArrayList<>();
        offlineSongs = new ArrayList<>();

        offlineAdapter = new RecentTrackAdapter(this, offlineSongs);
        onlineAdapter = new HomeTrackAdapter(this, onlineSongs);
        libraryAdapter = new SimpleTrackAdapter(this, librarySongs);

        // Constructing the task runs its field initializers here on the main thread; the storage
        // walk and network request run later in doInBackground.
        new LoadSongsTask().execute();

        // In offline mode the online row gets no adapter and stays empty, and the offline notice
        // card is shown instead.
        if (SplashActivity.playOffline) {
            offlineRecycler.setAdapter(offlineAdapter);
            libraryRecycler.setAdapter(libraryAdapter);
            offlineNotifCard.setVisibility(View.VISIBLE);
        } else {
            offlineRecycler.setAdapter(offlineAdapter);
            onlineRecycler.setAdapter(onlineAdapter);
            libraryRecycler.setAdapter(libraryAdapter);
        }

        // The three "more" buttons open MusicActivity with only the "cat" extra and bypass every
        // ad path; only the online one refuses in offline mode.
        moreOfflineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intentOffline = new Intent(MainActivity.this, MusicActivity.class);
                intentOffline.putExtra("cat", "offline");
                startActivity(intentOffline);
            }
        });

        moreOnlineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SplashActivity.playOffline) {
                    Toast.makeText(MainActivity.this, "Sorry, this feature just for Online Mode", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intentOnline = new Intent(MainActivity.this, MusicActivity.class);
                    intentOnline.putExtra("cat", "online");
                    startActivity(intentOnline);
                }

            }
        });

        moreLibraryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intentLibrary = new Intent(MainActivity.this, MusicActivity.class);
                intentLibrary.putExtra("cat", "lib");
                startActivity(intentLibrary);
            }
        });

        // The 2000 ms delay is posted on a Handler created on the main thread, so showFrontAd runs
        // on the UI thread after the screen has appeared.
        if (!SplashActivity.playOffline) {
            loadNativeAd();
            if (SplashActivity.frontAdsStatus.equals("y") && SplashActivity.adsAllowed) {
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showFrontAd();
                    }
                }, 2000);
            }
        }


    }

    /**
     * Shows the shared Google interstitial when one is loaded and starts the intent when it
     * closes; otherwise the intent starts at once, so a tap never waits for an ad. Setting the
     * listener replaces any earlier one on the shared object, so only this intent is started on
     * close.
     */
    public void startWithAd(final Intent intent) {
        if (SplashActivity.googleInterstitial.isLoaded()) {
            SplashActivity.googleInterstitial.show();
            SplashActivity.googleInterstitial.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    startActivity(intent);
                }
            });
        } else {
            startActivity(intent);
        }
    }

    /**
     * Lists only the top level of dirMusic and returns bare file names, not paths. listFiles
     * returns null for a missing or unreadable folder, which yields an empty list.
     */
    public ArrayList<String> listMp3Names(String dirMusic) {
        ArrayList<String> values = new ArrayList<>();
        File dir = new File(dirMusic);
        String extension;
        File[] fileList = dir.listFiles();
        if (fileList == null) return values;
        for (int i = 0; i < fileList.length; i++) {
            String fileName = fileList[i].getName();
            // The extension is the text after the last dot, as in "a.b.mp3" giving "mp3". With no
            // dot, lastIndexOf gives -1, so the whole name is taken. The check is exact, so "Mp3"
            // fails.
            extension = fileName.substring(fileName.lastIndexOf('.') + 1, fileName.length());
            if (extension.equals("MP3") || extension.equals("mp3")) {
                values.add(fileList[i].getName());
            }
        }
        return values;
    }

    /**
     * Walks the tree depth first and appends to localFiles, so each call adds to what earlier
     * calls found. Folders named "Android" at any depth and hidden entries are skipped. The suffix
     * test is case-sensitive, so "SONG.MP3" is not collected.
     */
    public void scanMp3Files(File dir) {
        File[] flist = dir.listFiles();
        if (flist == null) return;
        for (File f : flist) {
            if (f.isDirectory()) {
                // Recursively call the method
                if (!f.getName().equals("Android") && !f.isHidden())
                    scanMp3Files(f);
            } else {
                if (!f.isHidden()) {
                    String name = f.getName();
                    if (name.endsWith(".mp3") || name.endsWith(".ogg") || name.endsWith(".aac")) {
                        localFiles.add(f);

                    }
                }
            }
        }
    }

    /**
     * Fills the three song lists off the main thread, then refreshes the adapters. The field
     * initializers below run when the task is constructed, on the calling thread, so the Download
     * folder listing happens before onPreExecute. The adapters hold the activity's list objects,
     * so the lists must be filled in place and never replaced.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadSongsTask extends AsyncTask<Void, Void, Void> {

        /**
         * The response body is built up here in doInBackground; lines are joined without line
         * breaks.
         */
        String json = "";
        // Filled off the main thread under the activity's names. onPostExecute adds them to the
        // activity's lists, so the adapters' items change only on the main thread.
        ArrayList<OnlineSong> onlineSongs = new ArrayList<>();
        ArrayList<AssetSong> offlineSongs = new ArrayList<>();
        ArrayList<LibrarySong> librarySongs = new ArrayList<>();

        /**
         * The recursive scan in doInBackground starts at the external storage root.
         */
        File root = new File(Environment.getExternalStorageDirectory()
                .getAbsolutePath());
        String downloadPath = downloadDir;
        ArrayList<String> mp3Names = listMp3Names(downloadPath);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is stored in the activity field so onDestroy can dismiss it.
            loadingDialog = new ProgressDialog(MainActivity.this);
            loadingDialog.setIndeterminate(false);
            loadingDialog.setMessage("Loading List\nPlease Wait ...");
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // One AssetSong per title, with source and lyric file taken from the same index of the
            // parallel arrays.
            for (int i = 0; i < songTitles.length; i++) {
                AssetSong assetSong = new AssetSong();
                assetSong.setTitle(songTitles[i]);
                assetSong.setSource(songUrls[i]);
                assetSong.setLyricFile(songLyrics[i]);
                offlineSongs.add(assetSong);
            }

            // The full storage walk runs here on the background thread; its cost grows with the
            // number of folders.
            scanMp3Files(root);

            if (localFiles != null) {
                // The loop stops at eight or at the list size, whichever is smaller: 3 files give
                // 3 entries, and 20 give the first 8 in scan order.
                for (int i = 0; i < 8 && i < localFiles.size(); i++) {
                    LibrarySong librarySong = new LibrarySong();
                    String childPath = String.valueOf(localFiles.get(i));
                    // The title is the text after the last "/", so a path ending in "/Music/a.mp3"
                    // becomes "a.mp3", extension included.
                    librarySong.setTitle(childPath.substring(childPath.lastIndexOf("/") + 1));
                    librarySong.setPath(childPath);
                    librarySongs.add(librarySong);
                }
            }

            // The network request runs only in online mode; offline mode leaves the online list
            // empty.
            if (!SplashActivity.playOffline) {
                try {
                    // Example: artist "Some Band" becomes the query value "some+band", with spaces
                    // turned into "+" and the text lower-cased; the query asks for six tracks.
                    URL url = new URL(apiBaseUrl + "search/tracks?client_id=" + clientId + "&q=" + artist.replaceAll(" ", "+").toLowerCase() + "&limit=6");
                    HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                    InputStream in = httpURLConnection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    String line = "";
                    while (line != null) {
                        line = reader.readLine();
                        json = json + line;
                    }
                    reader.close();
                    httpURLConnection.disconnect();
                    try {
                        // The body must be a JSON object holding a "collection" array. Each song
                        // is added only after all its fields are read, so a JSONException keeps
                        // the songs already added and drops the rest.
                        JSONArray jarray = new JSONObject(json).getJSONArray("collection");

                        for (int i = 0; i < jarray.length(); i++) {
                            OnlineSong song = new OnlineSong();
                            song.setTitle(jarray.getJSONObject(i).getString("title"));
                            // Every "large" in the artwork url becomes "t500x500", so a url ending
                            // "-large.jpg" ends "-t500x500.jpg".
                            song.setImageUrl(jarray.getJSONObject(i).getString("artwork_url").replaceAll("large", "t500x500"));
                            song.setArtist(jarray.getJSONObject(i).getJSONObject("user").getString("username"));
                            song.setDuration(jarray.getJSONObject(i).getInt("duration"));
                            song.setPermalinkUrl(jarray.getJSONObject(i).getString("permalink_url"));

                            // Each track needs a "media" object with a "transcodings" array, or
                            // JSONException ends the loop at this track.
                            JSONArray mediaArray = jarray.getJSONObject(i).getJSONObject("media").getJSONArray("transcodings");
                            // When several transcodings have "progressive" in their url, the last
                            // one wins. When none does, setStreamUrl is never called for that song.
                            for (int k = 0; k < mediaArray.length(); k++) {
                                if (mediaArray.getJSONObject(k).getString("url").contains("progressive")) {
                                    song.setStreamUrl(mediaArray.getJSONObject(k).getString("url"));
                                    Log.d("Song title", jarray.getJSONObject(i).getString("title"));
                                    Log.d("Song Url", mediaArray.getJSONObject(k).getString("url"));
                                }
                            }

                            onlineSongs.add(song);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (MalformedURLException e1) {
                    e1.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }


            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Results are copied into the activity's lists here, on the main thread, before the
            // adapters are told to refresh.
            MainActivity.this.offlineSongs.addAll(offlineSongs);
            MainActivity.this.onlineSongs.addAll(onlineSongs);
            MainActivity.this.librarySongs.addAll(librarySongs);
            // The online adapter is notified only in online mode, the only mode in which it is
            // attached.
            if (SplashActivity.playOffline) {
                offlineAdapter.notifyDataSetChanged();
                libraryAdapter.notifyDataSetChanged();
            } else {
                offlineAdapter.notifyDataSetChanged();
                libraryAdapter.notifyDataSetChanged();
                onlineAdapter.notifyDataSetChanged();

            }

            // When the scan found nothing the notice card appears and the library "more" button is
            // removed.
            if (localFiles.size() < 1) {
                libraryNotifCard.setVisibility(View.VISIBLE);
                moreLibraryButton.setVisibility(View.GONE);
            } else {
                libraryNotifCard.setVisibility(View.GONE);
            }

            // The dialog is non-cancelable and is dismissed only here or in onDestroy, so the list
            // screen stays blocked until the task finishes.
            loadingDialog.dismiss();


        }
    }


    /**
     * Chooses the native ad by SplashActivity.mainAdsProvider. Each branch sets nativeAdLayout,
     * fbNativeAdLayout and templateContainer so that only its own container is visible. An unknown
     * network hides the whole ad area.
     */
    public void loadNativeAd() {
        // Exactly one of the "ad", "fb" and "stap" branches sets up its own container; with "ad",
        // nativeAdLayout is hidden again if loading fails.
        if (SplashActivity.mainAdsProvider.equals("ad")) {

            nativeAdLayout.setVisibility(View.VISIBLE);
            fbNativeAdLayout.setVisibility(View.GONE);
            templateContainer.setVisibility(View.VISIBLE);
            AdLoader.Builder builder = new AdLoader.Builder(this, SplashActivity.nativeAdId);

            builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {

                @Override
                public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {

                    // Show the ad.
                    if (nativeAd != null) {
                        nativeAd.destroy();
                    }
                    nativeAd = unifiedNativeAd;
                    // Inflated without a parent because it is added to templateContainer right
                    // after binding.
                    UnifiedNativeAdView adView = (UnifiedNativeAdView) getLayoutInflater().inflate(R.layout.ad_native_home_layout, null);
                    bindUnifiedNativeAd(unifiedNativeAd, adView);
                    // Clearing first means a later load replaces the old ad view instead of
                    // stacking a second one.
                    templateContainer.removeAllViews();
                    templateContainer.addView(adView);

                }

            });


            builder.withNativeAdOptions(new NativeAdOptions.Builder().build()).build();
            AdListener adListener = new AdListener() {
                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    Log.e("Ntive Err", String.valueOf(i));
                    nativeAdLayout.setVisibility(View.GONE);
                }
            };
            // The loader that actually loads is built with both the native listener and adListener
            // and sends one default request.
            builder.withAdListener(adListener).build().loadAd(new AdRequest.Builder().build());
        } else if (SplashActivity.mainAdsProvider.equals("fb")) {

            nativeAdLayout.setVisibility(View.VISIBLE);
            fbNativeAdLayout.setVisibility(View.VISIBLE);
            templateContainer.setVisibility(View.GONE);

            // The Audience Network SDK is initialized before the native ad object is created and
            // loaded.
            com.facebook.ads.AudienceNetworkAds.initialize(this);
            final com.facebook.ads.NativeAd fbNativeAd = new com.facebook.ads.NativeAd(this, SplashActivity.nativeAdId);
            fbNativeAd.setAdListener(new NativeAdListener() {
                @Override
                public void onError(com.facebook.ads.Ad ad, AdError adError) {

                    nativeAdLayout.setVisibility(View.GONE);

                }

                @Override
                public void onAdLoaded(com.facebook.ads.Ad ad) {
                    // Views are bound only once the ad data has arrived; an error hides the ad
                    // area instead.
                    bindFbNativeAd(fbNativeAd);
                }

                @Override
                public void onAdClicked(com.facebook.ads.Ad ad) {

                }

                @Override
                public void onLoggingImpression(com.facebook.ads.Ad ad) {

                }

                @Override
                public void onMediaDownloaded(com.facebook.ads.Ad ad) {

                }

            });
            fbNativeAd.loadAd();

        } else if (SplashActivity.mainAdsProvider.equals("stap")){
            nativeAdLayout.setVisibility(View.VISIBLE);
            fbNativeAdLayout.setVisibility(View.GONE);
            templateContainer.setVisibility(View.GONE);

            // A StartApp Mrec is added centered horizontally into nativeAdLayout; no listener is
            // attached, so its load result is not observed here.
            Mrec mrec = new Mrec(this);
            RelativeLayout.LayoutParams mrecParameters = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            mrecParameters.addRule(RelativeLayout.CENTER_HORIZONTAL);
            nativeAdLayout.addView(mrec,mrecParameters);
        } else {
            // Any other provider value hides the native ad area.
            nativeAdLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Releases any earlier view registration, inflates the ad layout into fbNativeAdLayout, fills
     * its text fields and registers the views so the SDK handles impressions and clicks.
     */
    private void bindFbNativeAd(com.facebook.ads.NativeAd fbNativeAd) {
        fbNativeAd.unregisterView();
        LayoutInflater inflater = LayoutInflater.from(this);
        // attachToRoot is false so the inflated view can be cast and kept before addView attaches
        // it.
        fbNativeAdView = (LinearLayout) inflater.inflate(R.layout.fan_native_ad_layout, fbNativeAdLayout, false);
        fbNativeAdLayout.addView(fbNativeAdView);

        // The options view goes at index 0 of adChoicesContainer, and only when that container
        // exists in the layout.
        AdOptionsView adOptionsView = new AdOptionsView(this, fbNativeAd, fbNativeAdLayout);
        if (adChoicesContainer != null) {
            adChoicesContainer.removeAllViews();
            adChoicesContainer.addView(adOptionsView, 0);
        }

        AdIconView nativeAdIcon = fbNativeAdView.findViewById(R.id.native_ad_icon);
        TextView nativeAdTitle = fbNativeAdView.findViewById(R.id.native_ad_title);
        MediaView nativeAdMedia = fbNativeAdView.findViewById(R.id.native_ad_media);
        TextView nativeAdSocialContext = fbNativeAdView.findViewById(R.id.native_ad_social_context);
        TextView nativeAdBody = fbNativeAdView.findViewById(R.id.native_ad_body);
        TextView sponsoredLabel = fbNativeAdView.findViewById(R.id.native_ad_sponsored_label);
        Button nativeAdCallToAction = fbNativeAdView.findViewById(R.id.native_ad_call_to_action);

        nativeAdTitle.setText(fbNativeAd.getAdvertiserName());
        nativeAdBody.setText(fbNativeAd.getAdBodyText());
        nativeAdSocialContext.setText(fbNativeAd.getAdSocialContext());
        // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift when
        // an ad has no call to action.
        nativeAdCallToAction.setVisibility(fbNativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdCallToAction.setText(fbNativeAd.getAdCallToAction());
        sponsoredLabel.setText(fbNativeAd.getSponsoredTranslation());

        // Only the title and the call-to-action button are clickable; the media and icon views are
        // passed separately to registerViewForInteraction.
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);

        fbNativeAd.registerViewForInteraction(
                fbNativeAdView,
                nativeAdMedia,
                nativeAdIcon,
                clickableViews);
    }

    /**
     * Registers each asset view with adView, fills the assets the ad provides and hides the ones
     * it lacks, then attaches the ad. Missing assets become INVISIBLE and keep their space, except
     * the icon, which becomes GONE.
     */
    private void bindUnifiedNativeAd(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {

        adView.setMediaView(adView.findViewById(R.id.ad_media));
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        adView.setPriceView(adView.findViewById(R.id.ad_price));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setStoreView(adView.findViewById(R.id.ad_store));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        adView.getMediaView().setMediaContent(nativeAd.getMediaContent());

        if (nativeAd.getBody() == null) {
            adView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        }

        if (nativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }

        if (nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getPrice() == null) {
            adView.getPriceView().setVisibility(View.INVISIBLE);
        } else {
            adView.getPriceView().setVisibility(View.VISIBLE);
            ((TextView) adView.getPriceView()).setText(nativeAd.getPrice());
        }

        if (nativeAd.getStore() == null) {
            adView.getStoreView().setVisibility(View.INVISIBLE);
        } else {
            adView.getStoreView().setVisibility(View.VISIBLE);
            ((TextView) adView.getStoreView()).setText(nativeAd.getStore());
        }

        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) adView.getStarRatingView())
                    .setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.INVISIBLE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        // setNativeAd comes last, after every asset view is registered and filled.
        adView.setNativeAd(nativeAd);

    }


    /**
     * Builds a dialog from SplashActivity's front-ad fields and loads both images with Glide, the
     * icon with a placeholder until it loads. The button opens the store page for frontAdsPackage
     * with the market scheme and falls back to the web url when no app handles that scheme.
     */
    private void showFrontAd() {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.front_ads, null);
        TextView title = view.findViewById(R.id.front_ads_title);
        TextView desc = view.findViewById(R.id.front_ads_desc);
        ImageView icon = view.findViewById(R.id.front_ads_icon);
        ImageView imgLarge = view.findViewById(R.id.front_ads_img_large);
        Button button = view.findViewById(R.id.front_ads_btn);
        title.setText(SplashActivity.frontAdsTitle);
        desc.setText(SplashActivity.frontAdsDesc);
        Glide.with(this).load(SplashActivity.frontAdsIcon).placeholder(R.drawable.icon512).into(icon);
        Glide.with(this).load(SplashActivity.frontAdsLargeImage).into(imgLarge);
        button.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("market://details?id=" + SplashActivity.frontAdsPackage);
                Intent gotoMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(gotoMarket);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + SplashActivity.frontAdsPackage)));
                }
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        dialog.setView(view);
        dialog.show();
    }

    /**
     * The StartApp Mrec appears only in online mode with provider "stap". "Yes" opens the rating
     * page, "Remind Me Later" ends the app and "Stay Here" only closes the dialog.
     */
    private void showExitDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.exit_dialog, null);
        final TextView titleText = dialogView.findViewById(R.id.title);
        RelativeLayout mrecContainer = dialogView.findViewById(R.id.stap_mrec_ads);

        if(!SplashActivity.playOffline){
            if(SplashActivity.mainAdsProvider.equals("stap")){
                Mrec mrec = new Mrec(this);
                RelativeLayout.LayoutParams mrecParameters = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                mrecParameters.addRule(RelativeLayout.CENTER_HORIZONTAL);
                mrecContainer.addView(mrec,mrecParameters);
            }
        }

        titleText.setText("Rate " + getString(R.string.app_name));
        dialogBuilder.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                rateApp();
                dialog.dismiss();
            }
        });
        dialogBuilder.setNegativeButton("Remind Me Later",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // System.exit ends the whole process, not just this activity.
                System.exit(1);
                MainActivity.this.finish();
            }
        });
        dialogBuilder.setNeutralButton("Stay Here",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialogBuilder.setView(dialogView);
        dialogBuilder.show();
    }

    /**
     * Back always opens the exit dialog and consumes the event; all other keys keep their default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showExitDialog();
            return true;
        } else {

            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Tries the market scheme first and falls back to the web store url when no app can handle it.
     */
    public void rateApp() {
        String packageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Shares a store link for this app's package through the system chooser;
     * FLAG_ACTIVITY_NEW_DOCUMENT lets the share window open as its own recents entry.
     */
    public void shareApp() {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        String packageName = getPackageName();
        sharingIntent.setType("text/plain");
        sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Download and enjoy this good application");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=" + packageName);
        startActivity(Intent.createChooser(sharingIntent, "Share and invite your friends to View this Apps !!"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);


        return true;
    }

    /**
     * Each handled item still falls through to the superclass result instead of returning true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_policy) {
            startActivity(new Intent(getApplicationContext(), PolicyActivity.class));
        } else if (id == R.id.menu_share) {
            shareApp();
        } else if (id == R.id.menu_rate) {
            rateApp();
        }

        return super.onOptionsItemSelected(item);
    }

    InterstitialAd interstitialAd;
    AdView fbBannerView;
    com.google.android.gms.ads.AdView bannerAd;

    /**
     * Only the "fb" provider shows a blocking dialog and loads a fresh interstitial; "ad" and
     * "stap" start the intent directly, and any other provider value starts no activity.
     */
    public void startWithFbInterstitial(final Intent intent) {
        if (SplashActivity.mainAdsProvider.equals("fb")) {
            adLoadingDialog = new ProgressDialog(MainActivity.this);
            adLoadingDialog.setIndeterminate(false);
            adLoadingDialog.setCancelable(false);
            adLoadingDialog.setMessage("Please wait while data prepared...");
            adLoadingDialog.show();
            interstitialAd = new InterstitialAd(MainActivity.this, SplashActivity.interstitialAdId);
            AdSettings.addTestDevice("YOUR_TEST_DEVICE_HASH");
            InterstitialAdExtendedListener listener = new InterstitialAdExtendedListener() {
                @Override
                public void onInterstitialDisplayed(com.facebook.ads.Ad ad) {

                }

                @Override
                public void onInterstitialDismissed(com.facebook.ads.Ad ad) {
                    // The player opens only after the interstitial closes; the wait dialog was
                    // already dismissed in onAdLoaded.
                    startActivity(intent);
                }

                @Override
                public void onError(com.facebook.ads.Ad ad, AdError adError) {
                    // On a load error the ad is destroyed and the intent still starts, so the tap
                    // is not lost.
                    interstitialAd.destroy();
                    startActivity(intent);
                    adLoadingDialog.dismiss();
                }

                @Override
                public void onAdLoaded(com.facebook.ads.Ad ad) {
                    // The blocking dialog is dismissed before the ad is shown so it is not left
                    // behind the ad.
                    adLoadingDialog.dismiss();
                    interstitialAd.show();
                }

                @Override
                public void onAdClicked(com.facebook.ads.Ad ad) {

                }

                @Override
                public void onLoggingImpression(com.facebook.ads.Ad ad) {

                }

                @Override
                public void onRewardedAdCompleted() {

                }

                @Override
                public void onRewardedAdServerSucceeded() {

                }

                @Override
                public void onRewardedAdServerFailed() {

                }

                @Override
                public void onInterstitialActivityDestroyed() {

                }
            };
            interstitialAd.setAdListener(listener);
            interstitialAd.loadAd();
        } else if (SplashActivity.mainAdsProvider.equals("ad")) {
            startActivity(intent);
        }else if (SplashActivity.mainAdsProvider.equals("stap")) {
            startActivity(intent);
        }
    }

    /**
     * Closes the loading dialog and releases the ad objects that belong to the current network.
     */
    @Override
    protected void onDestroy() {
        // A list task still running would otherwise dismiss it after this window is gone.
        loadingDialog.dismiss();
        super.onDestroy();
        // Only the objects of the current provider are released, each checked for null and cleared
        // so it is not destroyed twice.
        if (SplashActivity.mainAdsProvider.equals("fb")) {
            if (fbBannerView != null) {
                fbBannerView.destroy();
                fbBannerView = null;
            }
        } else if (SplashActivity.mainAdsProvider.equals("ad")) {
            if (bannerAd != null) {
                bannerAd.destroy();
                bannerAd = null;
            }
            if (nativeAd != null) {
                nativeAd.destroy();
                nativeAd = null;
            }
        }
    }

}
