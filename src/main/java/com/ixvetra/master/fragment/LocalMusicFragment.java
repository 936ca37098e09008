/*
 * Lists audio files found under external storage and plays the tapped one through the MediaPlayer
 * and views that MusicActivity shares statically. onCreateView sets up the list and tap handling,
 * then starts ScanTask. That task walks storage with scanDirectory on a background thread and
 * builds LibrarySong rows plus optional banner rows. On the main thread it then copies those rows
 * into the adapter's list. A tap follows the same steps as the asset list, except that the source
 * is a file path, the artist label is fixed and the category is "lib".
 */
package com.ixvetra.master.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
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
import com.ixvetra.master.adapter.OfflineTrackAdapter;
import com.ixvetra.master.activity.MusicActivity;
import com.ixvetra.master.activity.SplashActivity;
import com.ixvetra.master.model.LibrarySong;
import com.paradox.mjackson.mp3.offline.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Lists audio files found on external storage: ScanTask scans the storage into audioFiles off
 * the main thread, then turns those files into list rows.
 */
public class LocalMusicFragment extends Fragment {
    RecyclerView recyclerView;

    /**
     * Adapter's backing list, and the list that click positions index. It stays empty until
     * ScanTask's onPostExecute fills it.
     */
    ArrayList<LibrarySong> songs;
    OfflineTrackAdapter adapter;
    /**
     * Created in onPreExecute and dismissed in onPostExecute, so it spans the whole scan.
     */
    ProgressDialog progressDialog;
    /**
     * Written by scanDirectory on the background thread and read by doInBackground after the scan
     * returns.
     */
    private ArrayList<File> audioFiles = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.item_fragment, container, false);
        recyclerView = rootView.findViewById(R.id.recViewMusic);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);

        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getContext(), recyclerView, new RecyclerTouchListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                // The position maps straight into songs, which holds banner rows as well as files,
                // so banner taps must be filtered out next.
                LibrarySong song = songs.get(position);
                // An ad row holds no file.
                if (song.getViewType() == 1) {
                    return;
                }

                MusicActivity.miniLayout.setVisibility(View.VISIBLE);
                MusicActivity.miniProgress.setVisibility(View.VISIBLE);
                MusicActivity.playerEqualizer.stopBars();
                MusicActivity.miniEqualizer.setVisibility(View.INVISIBLE);
                MusicActivity.miniPlayButton.setVisibility(View.INVISIBLE);
                MusicActivity.miniTitle.setText(song.getTitle());
                // Local files carry no artist data, so a fixed label stands in for it in both
                // players.
                MusicActivity.miniArtist.setText("My Music");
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
                // Library songs have no lyric files, so this button shows the share icon. Category
                // "lib" is also passed to playSongWithAd below.
                MusicActivity.shareButton.setBackgroundResource(R.drawable.share);
                MusicActivity.category = "lib";
                MusicActivity.lyricScroll.scrollTo(0, 0);
                MusicActivity.playerArtist.setText("My Music");
                MusicActivity.miniPlayer.setVisibility(View.VISIBLE);
                // Absolute file path from the scan, used directly as the player's data source.
                String url = song.getPath();
                MusicActivity.handler.removeCallbacks(MusicActivity.progressRunnable);

                // Halts and resets the current track so the player can take a new data source.
                if (MusicActivity.mediaPlayer.isPlaying() || MusicActivity.mediaPlayer.isLooping() || MusicActivity.mediaPlayer != null) {

                    MusicActivity.mediaPlayer.stop();
                    MusicActivity.mediaPlayer.reset();
                }

                if (SplashActivity.playOffline) {

                    try {
                        MusicActivity.mediaPlayer.reset();
                        // Setting a source from a path needs a reset player, and prepare() then
                        // blocks until the file is ready. IOException is only logged.
                        MusicActivity.mediaPlayer.setDataSource(url);
                        MusicActivity.mediaPlayer.prepare();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                } else {

                    SplashActivity.tapCount++;

                    // Each tap in online mode counts toward the adShow threshold. Reaching it
                    // sends this file through playSongWithAd and starts the count over at 0.
                    if (SplashActivity.tapCount >= SplashActivity.adShow) {

                        MusicActivity.playSongWithAd(url, "lib", getContext());

                        SplashActivity.tapCount = 0;
                    } else {

                        try {
                            MusicActivity.mediaPlayer.reset();
                            MusicActivity.mediaPlayer.setDataSource(url);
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

        // Both the list and the adapter must exist before the task starts, because it fills songs
        // and ends with adapter.notifyDataSetChanged().
        songs = new ArrayList<>();
        adapter = new OfflineTrackAdapter(getContext(), songs);
        // execute() runs onPreExecute at once on this thread, so the dialog appears before the
        // view is returned. The scan itself finishes later.
        new ScanTask().execute();
        recyclerView.setAdapter(adapter);

        return rootView;
    }

    @SuppressLint("StaticFieldLeak")
    private class ScanTask extends AsyncTask<Void, Void, Void> {
        // Filled off the main thread under the fragment's name. onPostExecute adds it to the
        // adapter's list, so the list changes only on the main thread.
        ArrayList<LibrarySong> songs = new ArrayList<>();

        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setIndeterminate(false);
            progressDialog.setMessage("Loading List\nPlease Wait ...");
            progressDialog.show();
        }

        protected Void doInBackground(Void... voids) {
            // A recreated view scans again, so the files of the last scan are dropped first.
            audioFiles.clear();
            // The walk starts at the external storage root, so its cost grows with every folder it
            // reaches.
            scanDirectory(new File(Environment.getExternalStorageDirectory().getAbsolutePath()));
            if (audioFiles != null) {
                for (int i = 0; i < audioFiles.size(); i++) {
                    LibrarySong song = new LibrarySong();
                    String file = String.valueOf(audioFiles.get(i));
                    // The title is the file name after the last slash, extension included. For
                    // example, "/storage/emulated/0/Music/song.mp3" becomes "song.mp3".
                    song.setTitle(file.substring(file.lastIndexOf("/") + 1));
                    song.setPath(file);
                    song.setViewType(0);
                    songs.add(song);
                }

                // Inserting at index 1 needs at least one song in the list, which is why the size
                // check is here. With 6 files the size is 7 after the first banner. Position 11 is
                // not below 7, so only that one banner is added.
                if (!SplashActivity.playOffline && audioFiles.size() >= 1 && !SplashActivity.musicAdsProvider.equals("stap")) {

                    // Banner row after the first song, then one more in every block of eight rows
                    LibrarySong itemBanner = new LibrarySong();
                    itemBanner.setViewType(1);
                    songs.add(1, itemBanner);

                    for (int i = 0; i < songs.size() / 7; i++) {
                        // Same placement as the asset list: after the banner at row 1, further
                        // banners go at rows 11, 19, 27 and so on, while those rows fall inside
                        // the list.
                        int adPosition = (i * 8) + 8 + 3;
                        if (adPosition < songs.size()) {
                            songs.add(adPosition, itemBanner);
                        }
                    }
                }
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The outer list must be named explicitly because the task's own songs field shadows
            // it. Adding to the existing list keeps the adapter's reference valid for
            // notifyDataSetChanged.
            LocalMusicFragment.this.songs.addAll(songs);
            adapter.notifyDataSetChanged();
            progressDialog.dismiss();
        }
    }


    // Recursively collects visible .mp3, .ogg and .aac files, skipping the "Android" folder
    public void scanDirectory(File directory) {
        // listFiles() returns null for a path it cannot list, such as an unreadable folder. Such a
        // folder is skipped.
        File[] list = directory.listFiles();
        if (list != null) {
            for (File file : list) {
                if (file.isDirectory()) {
                    // Hidden folders and any folder named "Android" are not descended into.
                    if ((!file.getName().equals("Android")) && (!file.isHidden())) {
                        scanDirectory(file);

                    }
                } else if (!file.isHidden()) {
                    String name = file.getName();

                    // The suffix match is case-sensitive, so a file such as "track.MP3" is not
                    // collected.
                    if (name.endsWith(".mp3") || name.endsWith(".ogg") || name.endsWith(".aac")) {
                        audioFiles.add(file);
                    }
                }
            }
        }
    }
}
