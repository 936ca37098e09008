/*
 * Builds the list of songs bundled as app assets and plays the tapped one. onCreateView reads
 * three string-array resources (titles, asset file names and lyric asset names) into AssetSong
 * rows, may splice banner rows into that same list, and hands the list to TrackListAdapter. A tap
 * on a song row updates the player views and state that MusicActivity holds in static fields,
 * loads the lyric text, then points MusicActivity's shared MediaPlayer at the asset file. It does
 * so either directly or through playSongWithAd once SplashActivity's tap counter reaches its
 * threshold.
 */
package com.ixvetra.master.fragment;

import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import jp.wasabeef.picasso.transformations.BlurTransformation;
import com.squareup.picasso.Picasso;
import com.bumptech.glide.Glide;
import com.ixvetra.master.RecyclerTouchListener;
import com.ixvetra.master.adapter.TrackListAdapter;
import com.ixvetra.master.activity.MusicActivity;
import com.ixvetra.master.activity.SplashActivity;
import com.ixvetra.master.model.AssetSong;
import com.paradox.mjackson.mp3.offline.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class AssetMusicFragment extends Fragment {

    RecyclerView recyclerView;
    /**
     * Backing list shared with the adapter and the click handler, so a clicked position indexes
     * straight into it, banner rows included.
     */
    ArrayList<AssetSong> songs;
    TrackListAdapter adapter;
    /**
     * titles, sources and lyrics are read as parallel arrays by the same index, so sources and
     * lyrics need at least as many entries as titles.
     */
    String titles[];
    String sources[];
    String lyrics[];
    /**
     * Single artist string shown for every asset song in both the mini player and the full player.
     */
    String artist;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.item_fragment, container, false);
        recyclerView = rootView.findViewById(R.id.recViewMusic);

        titles = getResources().getStringArray(R.array.songlist);
        sources = getResources().getStringArray(R.array.songsrc);
        lyrics = getResources().getStringArray(R.array.songlyric);
        artist = getResources().getString(R.string.artist);

        songs = new ArrayList<>();
        adapter = new TrackListAdapter(getContext(), songs);

        for (int i = 0; i < titles.length; i++) {

            AssetSong song = new AssetSong();
            song.setTitle(titles[i]);
            song.setSource(sources[i]);
            song.setLyricFile(lyrics[i]);
            // View type 0 marks a playable song row, and 1 marks a banner row.
            song.setViewType(0);
            songs.add(song);
        }

        // Banner rows are added only when online mode is on and the ad provider is anything other
        // than "stap".
        if (!SplashActivity.playOffline && !SplashActivity.musicAdsProvider.equals("stap")) {

            // Banner row after the first song, then one more in every block of eight rows
            AssetSong itemBanner = new AssetSong();
            itemBanner.setViewType(1);
            // The same banner object is used for every ad row, since only its view type is read.
            songs.add(1, itemBanner);

            // The bound is re-read on every pass because each insert grows the list. With 20 songs
            // the size is 21 after the first banner, so rows are inserted at 11 and then 19. At
            // i=2, position 27 is past the size of 23, so banners end up at rows 1, 11 and 19.
            for (int i = 0; i < songs.size() / 7; i++) {
                int adPosition = (i * 8) + 8 + 3;
                if (adPosition < songs.size()) {
                    songs.add(adPosition, itemBanner);
                }
            }
        }


        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);

        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getContext(), recyclerView, new RecyclerTouchListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                AssetSong song = songs.get(position);
                // An ad row holds no song.
                if (song.getViewType() == 1) {
                    return;
                }

                // Shows the mini player in its loading state, with the progress bar visible and
                // the play button and equalizer hidden, until playback state changes elsewhere.
                MusicActivity.miniLayout.setVisibility(View.VISIBLE);
                MusicActivity.miniProgress.setVisibility(View.VISIBLE);
                MusicActivity.playerEqualizer.stopBars();
                MusicActivity.miniEqualizer.setVisibility(View.INVISIBLE);
                MusicActivity.miniPlayButton.setVisibility(View.INVISIBLE);
                MusicActivity.miniTitle.setText(song.getTitle());
                MusicActivity.miniArtist.setText(artist);
                MusicActivity.playerTitle.setText(song.getTitle());

                Glide
                        .with(getContext())
                        .load(R.drawable.icon512)
                        .into(MusicActivity.miniImage);
                Glide
                        .with(getContext())
                        .load(R.drawable.icon512)
                        .into(MusicActivity.playerImage);
                Picasso
                        .with(getContext())
                        .load(R.drawable.bg_player)
                        .transform(new BlurTransformation(getActivity(), 20))
                        .into(MusicActivity.blurryBackground);
                // Asset songs carry lyrics, so this button shows the lyrics icon, and category
                // "offline" tells MusicActivity which kind of source is playing.
                MusicActivity.shareButton.setBackgroundResource(R.drawable.lyrics);
                MusicActivity.category = "offline";
                MusicActivity.lyricScroll.scrollTo(0, 0);
                MusicActivity.playerArtist.setText(artist);
                MusicActivity.miniPlayer.setVisibility(View.VISIBLE);
                // Asset path inside the APK's mp3 folder, used by both playback branches.
                String fileName = "mp3/" + song.getSource();
                // Drops pending progress updates for the previous track before the player is
                // reset.
                MusicActivity.handler.removeCallbacks(MusicActivity.progressRunnable);

                // Halts and resets the current track so the player can take a new data source.
                if (MusicActivity.mediaPlayer.isPlaying() || MusicActivity.mediaPlayer.isLooping() || MusicActivity.mediaPlayer != null) {

                    MusicActivity.mediaPlayer.stop();
                    MusicActivity.mediaPlayer.reset();
                }

                try {

                    // Reads the whole lyric asset into memory and decodes it with the platform
                    // default charset. If the read fails, the handler returns before any new
                    // source is set.
                    InputStream is = getContext().getAssets().open(song.getLyricFile());
                    int size = is.available();
                    byte[] buffer = new byte[size];
                    is.read(buffer);
                    is.close();

                    String str = new String(buffer);
                    MusicActivity.lyricText.setText(str);
                } catch (IOException e) {

                    return;
                }

                if (SplashActivity.playOffline) {

                    try {
                        MusicActivity.mediaPlayer.reset();

                        // An asset descriptor covers a slice of the packaged file, so the start
                        // offset and length must be passed along with the descriptor.
                        AssetFileDescriptor afd = getActivity().getAssets().openFd(fileName);
                        MusicActivity.mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                        afd.close();
                        // prepare() blocks until the player is ready. A failure is only logged,
                        // which leaves the player without a prepared source.
                        MusicActivity.mediaPlayer.prepare();

                    } catch (IOException e) {

                        e.printStackTrace();
                    }

                } else {

                    // Counts taps in online mode. With adShow at 3, taps one and two play
                    // directly, and tap three goes through playSongWithAd and resets the count to
                    // 0.
                    SplashActivity.tapCount++;

                    if (SplashActivity.tapCount >= SplashActivity.adShow) {
                        MusicActivity.playSongWithAd(fileName, "offline", getContext());
                        SplashActivity.tapCount = 0;
                    } else {

                        try {
                            MusicActivity.mediaPlayer.reset();

                            AssetFileDescriptor afd = getActivity().getAssets().openFd(fileName);
                            MusicActivity.mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                            afd.close();
                            MusicActivity.mediaPlayer.prepare();

                        } catch (IOException e) {

                            e.printStackTrace();

                        }
                    }
                }

            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));

        // The adapter is attached only after the list is complete, so the first layout already
        // includes any banner rows.
        recyclerView.setAdapter(adapter);

        return rootView;
    }

}
