/*
 * Runs the music screen around one MediaPlayer, one main-looper Handler and the player views, all
 * kept in public static fields that onCreate fills, so the static play and playSongWithAd can
 * drive them without an activity reference. A launch intent carrying songUrl is played by
 * playIntentSong, which routes on the "cat" extra: an asset, a device file, or an online track
 * whose stream URL is first fetched on a background thread. play resets and prepares the player,
 * and the prepared listener then calls startPlayback. startPlayback posts progressRunnable, which
 * refreshes the seek bar every 500 ms while playing. Back hides the full player first, then the
 * search results, and only then releases the player and leaves.
 */
package com.ixvetra.master.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.tabs.TabLayout;
import com.ixvetra.master.TimeFormatter;
import com.ixvetra.master.adapter.TabPagerAdapter;
import com.ixvetra.master.fragment.ArtistTracksFragment;
import com.ixvetra.master.fragment.AssetMusicFragment;
import com.ixvetra.master.fragment.LocalMusicFragment;
import com.ixvetra.master.fragment.SearchTracksFragment;
import com.paradox.mjackson.mp3.offline.R;
import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;

import es.claucookie.miniequalizerlibrary.EqualizerView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The music screen: tabs over the song lists, the online search, and the mini and full player.
 * The list fragments drive the player through the public static fields.
 */
public class MusicActivity extends AppCompatActivity {

    /**
     * Static so the static play methods and other classes reach the views; onCreate overwrites
     * every field, so after a re-creation they point at the newest screen.
     */
    public static RelativeLayout playerLayout;
    public static LinearLayout playerControls, miniPlayer;
    public static EqualizerView playerEqualizer, miniEqualizer;
    public static Button miniPlayButton, shareButton;
    public static FrameLayout miniLayout;
    public static ProgressBar miniProgress;
    public static TextView miniTitle, miniArtist, playerTitle, playerArtist, lyricText;
    public static ImageView miniImage, playerImage, blurryBackground;
    public static ScrollView lyricScroll;
    /**
     * Created in onCreate; playSongWithAd and the online fetch thread post to it so that player
     * and views are only touched on the main thread.
     */
    public static Handler handler;
    /**
     * Reposts itself every 500 ms only while the player plays; it is removed while the seek bar is
     * dragged and before the player is released.
     */
    public static Runnable progressRunnable;
    /**
     * One player per onCreate, reused for every song; play resets it before each new source and
     * only the final back press releases it.
     */
    public static MediaPlayer mediaPlayer;
    /**
     * category is the "cat" extra of the song on show and picks what the share button does (null
     * before any song, which takes the store-link branch). shareLink is the online song's link,
     * and searchQuery is the last submitted query with spaces as "+".
     */
    public static String category, shareLink, searchQuery;

    Button playButton;
    SeekBar seekBar;
    TextView elapsedText, totalText;
    FrameLayout searchResults;
    /**
     * Converts between milliseconds, time text and seek-bar percent for the progress loop and the
     * seek listener.
     */
    TimeFormatter timeFormatter = new TimeFormatter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music);
        setSupportActionBar(findViewById(R.id.toolbar));

        // All views are looked up before any listener is set or playIntentSong runs, because those
        // read the static fields.
        playerLayout = findViewById(R.id.player_layout);
        playerControls = findViewById(R.id.player_controls);
        playerEqualizer = findViewById(R.id.player_equalizer);
        miniEqualizer = findViewById(R.id.mini_equalizer);
        miniPlayButton = findViewById(R.id.mini_play);
        miniLayout = findViewById(R.id.mini_layout);
        miniProgress = findViewById(R.id.mini_progress);
        miniPlayer = findViewById(R.id.mini_player);
        miniTitle = findViewById(R.id.mini_title);
        miniArtist = findViewById(R.id.mini_artist);
        playerTitle = findViewById(R.id.player_title);
        playerArtist = findViewById(R.id.player_artist);
        miniImage = findViewById(R.id.mini_image);
        playerImage = findViewById(R.id.player_image);
        blurryBackground = findViewById(R.id.player_background);
        shareButton = findViewById(R.id.player_share);
        lyricScroll = findViewById(R.id.lyric_scroll);
        lyricText = findViewById(R.id.lyric_text);
        playButton = findViewById(R.id.player_play);
        seekBar = findViewById(R.id.player_seek);
        elapsedText = findViewById(R.id.player_elapsed);
        totalText = findViewById(R.id.player_total);
        searchResults = findViewById(R.id.search_results);
        // New per onCreate, so a re-created screen drives a fresh player and handler.
        handler = new Handler(Looper.getMainLooper());
        mediaPlayer = new MediaPlayer();

        // Songs and My Music always sit at tabs 0 and 1; the artist tab is added third only in
        // online mode, which is why "online" selects index 2 only then.
        TabPagerAdapter pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        pagerAdapter.addFragment(new AssetMusicFragment(), "Songs");
        pagerAdapter.addFragment(new LocalMusicFragment(), "My Music");
        SearchView searchView = findViewById(R.id.search_view);
        // Offline mode hides the search box as well as dropping the artist tab.
        if (SplashActivity.playOffline) {
            searchView.setVisibility(View.GONE);
        } else {
            pagerAdapter.addFragment(new ArtistTracksFragment(), getString(R.string.artist));
        }
        ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);
        // The "cat" extra picks the first tab: "lib" gives 1 and "online" gives 2 (online mode
        // only); "offline", anything else or no extra stays on tab 0.
        String cat = getIntent().getStringExtra("cat");
        if ("lib".equals(cat)) {
            pager.setCurrentItem(1);
        } else if ("online".equals(cat) && !SplashActivity.playOffline) {
            pager.setCurrentItem(2);
        }

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Each submit puts a new SearchTracksFragment into search_results, replacing the
            // previous one. Returning false leaves SearchView to do its default submit handling.
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Spaces become "+", as for the artist's own search.
                searchQuery = query.replaceAll(" ", "+");
                // searchQuery is stored first so it is in place before the new fragment is created
                // and committed.
                searchResults.setVisibility(View.VISIBLE);
                getSupportFragmentManager().beginTransaction().replace(R.id.search_results, new SearchTracksFragment()).commit();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        // Shows elapsed and total time and sets the seek bar percent. It only reposts while
        // playing, so after a pause or the end of a song it stops after one last refresh, and
        // startPlayback has to post it again.
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                long current = mediaPlayer.getCurrentPosition();
                long duration = mediaPlayer.getDuration();
                elapsedText.setText(timeFormatter.formatDuration(current));
                totalText.setText(timeFormatter.formatDuration(duration));
                seekBar.setProgress(timeFormatter.progressPercent(current, duration));
                if (mediaPlayer.isPlaying()) {
                    handler.postDelayed(this, 500);
                }
            }
        };
        // While dragging, the refresh is stopped so it cannot move the thumb under the finger. On
        // release the percent is turned back into milliseconds against the duration, and one
        // refresh is posted even when paused, so the new time shows.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                handler.removeCallbacks(progressRunnable);
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                mediaPlayer.seekTo(timeFormatter.percentOfDuration(bar.getProgress(), mediaPlayer.getDuration()));
                handler.post(progressRunnable);
            }
        });

        // Fires once prepare or prepareAsync has finished: it swaps the loading spinner back for
        // the play button and starts playback, so a caller of play never has to call start itself.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                miniProgress.setVisibility(View.GONE);
                miniPlayButton.setVisibility(View.VISIBLE);
                startPlayback();
            }
        });
        // At the end of a song only the controls go back to paused; the player keeps its source,
        // so play starts it again.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                showPaused();
            }
        });
        // One toggle serves both the mini and the full play buttons, so their labels always change
        // together through startPlayback and showPaused.
        View.OnClickListener playPause = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    showPaused();
                } else {
                    startPlayback();
                }
            }
        };
        miniPlayButton.setOnClickListener(playPause);
        playButton.setOnClickListener(playPause);
        // Tapping the mini bar opens the full player; back hides it again.
        miniPlayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playerLayout.setVisibility(View.VISIBLE);
            }
        });
        // One button with three uses: for offline songs it toggles the lyrics, for online songs it
        // shares the song's link, and otherwise (lib, or no song yet) it shares the app's store
        // page. equals is called on the literals, so a null category is allowed.
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ("offline".equals(category)) {
                    lyricScroll.setVisibility(lyricScroll.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                } else if ("online".equals(category)) {
                    share(shareLink);
                } else {
                    share("http://play.google.com/store/apps/details?id=" + getPackageName());
                }
            }
        });

        // Runs last, after the prepared listener is set, so a song prepared here still starts
        // playing.
        playIntentSong();
    }

    /**
     * Starts or resumes the player, animates both equalizers, switches both labels to pause and
     * restarts the progress loop; showPaused stops the mini equalizer but leaves it visible.
     */
    void startPlayback() {
        mediaPlayer.start();
        playerEqualizer.animateBars();
        miniEqualizer.animateBars();
        miniEqualizer.setVisibility(View.VISIBLE);
        miniPlayButton.setText(R.string.pause);
        playButton.setText(R.string.pause);
        handler.post(progressRunnable);
    }

    /**
     * Changes only the controls: the click handler pauses the player itself, and on completion it
     * has already stopped, so the progress loop ends on its own.
     */
    void showPaused() {
        playerEqualizer.stopBars();
        miniEqualizer.stopBars();
        miniPlayButton.setText(R.string.play);
        playButton.setText(R.string.play);
    }

    /**
     * Offers the text as a plain-text send through a chooser titled Share.
     */
    void share(String text) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(sharingIntent, "Share"));
    }

    /**
     * Shows and plays the song that the main screen handed over, as its list's fragment plays a
     * tapped row. The main screen has already applied its interstitial rules.
     */
    void playIntentSong() {
        Intent intent = getIntent();
        final String songUrl = intent.getStringExtra("songUrl");
        // Without songUrl nothing is shown or played, and the screen just shows the lists.
        if (songUrl == null) {
            return;
        }
        // category must be non-null from here, since category.equals is called on it below.
        category = intent.getStringExtra("cat");
        miniPlayer.setVisibility(View.VISIBLE);
        // Until the player is prepared, the spinner stands in for the mini play button; onPrepared
        // swaps them back.
        miniProgress.setVisibility(View.VISIBLE);
        miniPlayButton.setVisibility(View.INVISIBLE);
        miniTitle.setText(intent.getStringExtra("songTitle"));
        playerTitle.setText(intent.getStringExtra("songTitle"));
        // Defaults kept for lib songs: the "My Music" artist label, the app icon as artwork and
        // the share icon.
        String artist = "My Music";
        Object image = R.drawable.icon512;
        shareButton.setBackgroundResource(R.drawable.share);
        // Offline songs show the fixed artist string, switch the button to the lyrics icon and
        // load the lyric text from the songLrc asset path. The mp3 sits in the mp3/ asset folder,
        // so a songUrl such as night_harbor.mp3 is played as mp3/night_harbor.mp3.
        if (category.equals("offline")) {
            artist = getString(R.string.artist);
            shareButton.setBackgroundResource(R.drawable.lyrics);
            try {
                lyricText.setText(readAsset(intent.getStringExtra("songLrc")));
            } catch (IOException e) {
                // A lyric asset that cannot be read is only logged; the song still plays.
                e.printStackTrace();
            }
            play("mp3/" + songUrl, category, this);
        } else if (category.equals("lib")) {
            // lib songs are absolute file paths and go straight to the player.
            play(songUrl, category, this);
        } else {
            // Any other cat is handled as online: the artist, link and artwork come from the
            // extras and the lyrics are hidden.
            artist = intent.getStringExtra("songUsr");
            shareLink = intent.getStringExtra("songLink");
            lyricScroll.setVisibility(View.GONE);
            // Remote artwork is only used when ads are allowed; otherwise the app icon stays.
            if (SplashActivity.adsAllowed) {
                image = intent.getStringExtra("songImg");
            }
            // The URL is read on its own thread because the main thread must not do network I/O.
            new Thread() {
                @Override
                public void run() {
                    // Stays null on any read or parse failure, which the posted runnable turns
                    // into the error text.
                    String streamUrl = null;
                    try {
                        // The transcoding URL answers {"url": <the stream>} once given a client id.
                        URL url = new URL(songUrl + "?client_id=" + MainActivity.clientId);
                        BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
                        StringBuilder body = new StringBuilder();
                        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                            body.append(line);
                        }
                        reader.close();
                        // Only the "url" field is used; a body without it throws JSONException and
                        // ends as a failure.
                        streamUrl = new JSONObject(body.toString()).getString("url");
                    } catch (IOException | JSONException e) {
                        e.printStackTrace();
                    }
                    // The player and the views are only driven on the main thread, as the taps
                    // drive them.
                    final String stream = streamUrl;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (stream != null) {
                                // Online play uses prepareAsync, so the spinner stays until
                                // onPrepared fires.
                                play(stream, "online", MusicActivity.this);
                            } else {
                                miniTitle.setText("Sorry.. This song can't playing. Please select other song...");
                                miniArtist.setText("No Artist");
                            }
                        }
                    });
                }
            }.start();
        }
        // Set at once for every branch; for an online song whose URL could not be read, the posted
        // failure text later overwrites the artist.
        miniArtist.setText(artist);
        playerArtist.setText(artist);
        // Glide loads either the drawable id or the image URL string into both images, with the
        // icon shown until the load finishes.
        Glide.with(this).load(image).placeholder(R.drawable.icon512).into(miniImage);
        Glide.with(this).load(image).placeholder(R.drawable.icon512).into(playerImage);
    }

    /**
     * Reads the whole asset into one buffer sized by available() and decodes it with the platform
     * default charset.
     */
    String readAsset(String path) throws IOException {
        InputStream input = getAssets().open(path);
        byte[] buffer = new byte[input.available()];
        input.read(buffer);
        input.close();
        return new String(buffer);
    }

    /**
     * Plays url by its category: "offline" is an asset path, "lib" a file path and "online" a
     * stream URL, which is prepared in the background. The prepared listener starts playback.
     */
    public static void play(String url, String category, Context context) {
        try {
            // reset brings the player back to idle, so setDataSource is allowed whatever state the
            // last song left it in.
            mediaPlayer.reset();
            if (category.equals("offline")) {
                // Asset mp3s sit inside the APK, so they are opened as a descriptor and given with
                // the file's start offset and length.
                AssetFileDescriptor afd = context.getAssets().openFd(url);
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                mediaPlayer.setDataSource(url);
            }
            // Streams prepare in the background so the main thread does not wait on the network;
            // assets and files prepare at once. In both cases onPrepared then starts playback.
            if (category.equals("online")) {
                mediaPlayer.prepareAsync();
            } else {
                mediaPlayer.prepare();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the music interstitial of SplashActivity.musicAdsProvider, then plays url when the ad
     * closes or fails. Any other provider plays at once. May be called off the main thread.
     */
    public static void playSongWithAd(final String url, final String category, final Context context) {
        // Everything is posted to the main handler, so callers on other threads are served and the
        // ad objects are created on the main thread; onCreate must already have set handler.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Provider codes are compared as they stand, and musicAdsProvider must be non-null
                // here.
                if (SplashActivity.musicAdsProvider.equals("fb")) {
                    final com.facebook.ads.InterstitialAd fbInterstitial = new com.facebook.ads.InterstitialAd(context, SplashActivity.musicInterstitialAdId);
                    // fb: play runs after the ad is dismissed or once loading fails, never while
                    // it shows; on error the ad is destroyed first.
                    fbInterstitial.setAdListener(new InterstitialAdListener() {
                        @Override
                        public void onInterstitialDisplayed(Ad ad) {
                        }

                        @Override
                        public void onInterstitialDismissed(Ad ad) {
                            play(url, category, context);
                        }

                        @Override
                        public void onError(Ad ad, AdError adError) {
                            fbInterstitial.destroy();
                            play(url, category, context);
                        }

                        @Override
                        public void onAdLoaded(Ad ad) {
                            fbInterstitial.show();
                        }

                        @Override
                        public void onAdClicked(Ad ad) {
                        }

                        @Override
                        public void onLoggingImpression(Ad ad) {
                        }
                    });
                    fbInterstitial.loadAd();
                } else if (SplashActivity.musicAdsProvider.equals("ad")) {
                    final InterstitialAd googleInterstitial = new InterstitialAd(context);
                    googleInterstitial.setAdUnitId(SplashActivity.musicInterstitialAdId);
                    // Google: the ad is shown as soon as it loads, and play runs when it closes or
                    // fails to load.
                    googleInterstitial.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            googleInterstitial.show();
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            play(url, category, context);
                        }

                        @Override
                        public void onAdClosed() {
                            play(url, category, context);
                        }
                    });
                    googleInterstitial.loadAd(new AdRequest.Builder().build());
                } else if (SplashActivity.musicAdsProvider.equals("stap")) {
                    final StartAppAd startAppAd = new StartAppAd(context);
                    // stap: play is called right after showAd, so the song starts behind the ad
                    // instead of after it closes.
                    startAppAd.loadAd(StartAppAd.AdMode.AUTOMATIC, new AdEventListener() {
                        @Override
                        public void onReceiveAd(com.startapp.sdk.adsbase.Ad ad) {
                            startAppAd.showAd();
                            play(url, category, context);
                        }

                        @Override
                        public void onFailedToReceiveAd(com.startapp.sdk.adsbase.Ad ad) {
                            play(url, category, context);
                        }
                    });
                } else {
                    // Any other code, including an empty one, plays at once without an ad.
                    play(url, category, context);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back unwinds one layer at a time; only with the full player and the search results both
        // hidden does it stop the refresh, release the player and leave.
        if (playerLayout.getVisibility() == View.VISIBLE) {
            playerLayout.setVisibility(View.GONE);
        } else if (searchResults.getVisibility() == View.VISIBLE) {
            searchResults.setVisibility(View.GONE);
        } else {
            // The refresh is removed first because progressRunnable would otherwise call into the
            // released player.
            handler.removeCallbacks(progressRunnable);
            mediaPlayer.release();
            super.onBackPressed();
        }
    }
}
