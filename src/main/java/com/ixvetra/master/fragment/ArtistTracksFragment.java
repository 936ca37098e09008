/*
 * Loads up to 100 tracks for one artist name taken from a string resource, and plays a tapped
 * track through the static views and player held by MusicActivity. onCreateView builds the list
 * and starts TrackLoadTask, which fetches and parses the results off the main thread, inserts ad
 * rows, and hands them to the adapter's backing list on the main thread. A tap on a track row
 * fills the player views, stops the current player and calls playTrack. playTrack resolves the
 * stream address on a worker thread and posts playback or an error message back through the
 * main-looper handler. The static SplashActivity.tapCount decides when a play goes through
 * playSongWithAd.
 */
package com.ixvetra.master.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DefaultItemAnimator;

import jp.wasabeef.picasso.transformations.BlurTransformation;

import com.squareup.picasso.Picasso;
import com.bumptech.glide.Glide;
import com.ixvetra.master.RecyclerTouchListener;
import com.ixvetra.master.activity.MainActivity;
import com.ixvetra.master.activity.MusicActivity;
import com.ixvetra.master.activity.SplashActivity;
import com.ixvetra.master.adapter.OnlineTrackAdapter;
import com.ixvetra.master.model.OnlineSong;
import com.paradox.mjackson.mp3.offline.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The list, adapter and dialog are fields so that the tap listener, TrackLoadTask and playTrack,
 * which run at different times, reach the same objects.
 */
public class ArtistTracksFragment extends Fragment {
    RecyclerView recyclerView;
    OnlineTrackAdapter adapter;
    /**
     * Backing list of the adapter, ad rows included, so a tap position indexes it directly; it
     * stays empty until the load task's onPostExecute fills it.
     */
    ArrayList<OnlineSong> tracks;
    ProgressDialog progressDialog;
    String baseUrl;
    String artist;
    /**
     * Bound to the main looper; the stream lookup thread in playTrack posts its player and view
     * work through it.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.item_fragment, container, false);
        recyclerView = view.findViewById(R.id.recViewMusic);

        // Base address for the search request; the request appends its path and query straight
        // after it, with no separator added here.
        baseUrl = getResources().getString(R.string.berudu);
        // The searched artist name also comes from a string resource, so this fragment always runs
        // the same query.
        artist = getResources().getString(R.string.artist);

        LinearLayoutManager vertical = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(vertical);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);

        // Taps arrive as adapter positions, which are valid indexes into tracks because the
        // adapter was built on that same list object.
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getContext(), recyclerView, new RecyclerTouchListener.OnItemClickListener() {
    @Override
    public void onItemClick(View view, final int position) {
        OnlineSong s = tracks.get(position);
        // An ad row holds no track.
        if (s.getViewType() == 1) {
            return;
        }
        // Only taps on real tracks count toward the threshold checked in playTrack; if adShow were
        // 3, the third such tap would play through playSongWithAd and reset the count.
        SplashActivity.tapCount++;

        // Title, artist and artwork are shown at once from the list entry, before the stream
        // address is known, so the player reflects the tap while the lookup runs.
        MusicActivity.playerLayout.setVisibility(View.VISIBLE);
        MusicActivity.playerControls.setVisibility(View.VISIBLE);
        MusicActivity.playerEqualizer.stopBars();
        MusicActivity.miniEqualizer.setVisibility(View.INVISIBLE);
        MusicActivity.miniPlayButton.setVisibility(View.INVISIBLE);
        MusicActivity.miniTitle.setText(s.getTitle());
        MusicActivity.miniArtist.setText(s.getArtist());
        MusicActivity.playerTitle.setText(s.getTitle());
        MusicActivity.playerArtist.setText(s.getArtist());
        MusicActivity.lyricScroll.setVisibility(View.GONE);
        // With adsAllowed the track artwork goes into both player images; otherwise both get the
        // app icon resource.
        if (SplashActivity.adsAllowed) {
            Glide.with(getContext()).load(s.getImageUrl()).placeholder(R.drawable.icon512).into(MusicActivity.miniImage);
            Glide.with(getContext()).load(s.getImageUrl()).placeholder(R.drawable.icon512).into(MusicActivity.playerImage);
        } else {
            Glide.with(getContext()).load(R.drawable.icon512).placeholder(R.drawable.icon512).into(MusicActivity.miniImage);
            Glide.with(getContext()).load(R.drawable.icon512).placeholder(R.drawable.icon512).into(MusicActivity.playerImage);
        }
        // The blurred background uses the track artwork whatever adsAllowed is, with blur radius
        // 20 and bg_player shown until it loads.
        Picasso.with(getContext()).load(s.getImageUrl()).placeholder(R.drawable.bg_player).transform(new BlurTransformation(getContext(), 20)).into(MusicActivity.blurryBackground);
        MusicActivity.shareButton.setBackgroundResource(R.drawable.share);
        MusicActivity.shareLink = s.getPermalinkUrl();
        MusicActivity.category = "online";
        MusicActivity.playerArtist.setText(s.getArtist());
        MusicActivity.miniPlayer.setVisibility(View.VISIBLE);
        // Pending progressRunnable posts are dropped from MusicActivity.handler before the player
        // is stopped and reset below.
        MusicActivity.handler.removeCallbacks(MusicActivity.progressRunnable);
        if (MusicActivity.mediaPlayer.isPlaying() || MusicActivity.mediaPlayer.isLooping() || MusicActivity.mediaPlayer != null) {
            MusicActivity.mediaPlayer.stop();
            MusicActivity.mediaPlayer.reset();
        }
        // By this point the old track is stopped and reset; playTrack only looks up and starts the
        // new one.
        playTrack(position);
    }

    @Override
    public void onItemLongClick(View view, int position) {
    }
}));
        // The list must exist before the task starts, because the task adds to it when it ends.
        tracks = new ArrayList<>();
        // The adapter holds this same list object, so addAll in hideLoading followed by
        // notifyDataSetChanged is all it takes to show the results.
        adapter = new OnlineTrackAdapter(getContext(), tracks);
        // Setting the adapter after starting the task is fine, as the results reach the list only
        // in onPostExecute on the main thread.
        new TrackLoadTask().execute();
        recyclerView.setAdapter(adapter);
        return view;
    }

    /**
     * One-shot load: onPreExecute shows a blocking dialog, doInBackground fetches, parses and adds
     * ad rows into the task's own list, and onPostExecute copies that list into the fragment's.
     * Network and JSON errors are only printed, so a failed load still reaches onPostExecute,
     * dismisses the dialog and adds only what was parsed before the failure.
     */
    @SuppressLint("StaticFieldLeak")
    private class TrackLoadTask extends AsyncTask<Void, Void, Void> {

        /**
         * Collects the whole body, line by line and without line separators, before it is parsed.
         */
        String response = "";
        // Filled off the main thread under the fragment's name. hideLoading adds it to the
        // adapter's list, so the list changes only on the main thread.
        ArrayList<OnlineSong> tracks = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Kept in the fragment field so hideLoading can dismiss it; setCancelable(false) holds
            // the user on it until the load ends.
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Loading List\nPlease Wait ...");
            progressDialog.show();
        }

        protected Void doInBackground(Void... voids) {
            try {
                // Spaces in the artist name become '+' in the query; no other character is encoded
                // here. limit=100 asks for at most 100 tracks, before ad rows are added.
                URL url = new URL(baseUrl + "search/tracks?client_id=" + MainActivity.clientId + "&q=" + artist.replaceAll(" ", "+") + "&limit=100");
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                InputStream inputStream = httpURLConnection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                String line = "";
                while (line != null) {
                    line = bufferedReader.readLine();
                    response = response + line;
                }
                bufferedReader.close();
                httpURLConnection.disconnect();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Any key missing from a track throws JSONException, which ends the loop and
                    // keeps the tracks already added.
                    JSONArray jsonArray = jsonObject.getJSONArray("collection");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        OnlineSong song = new OnlineSong();
                        JSONObject trackJson = jsonArray.getJSONObject(i);
                        song.setTitle(trackJson.getString("title"));
                        song.setImageUrl(trackJson.getString("artwork_url").replaceAll("large", "t500x500"));
                        JSONObject userJson = trackJson.getJSONObject("user");
                        song.setArtist(userJson.getString("username"));
                        song.setDuration(trackJson.getInt("duration"));
                        song.setPermalinkUrl(trackJson.getString("permalink_url"));
                        // View type 0 marks a track row; ad rows use 1, which the tap listener
                        // skips.
                        song.setViewType(0);
                        JSONObject mediaObject = jsonArray.getJSONObject(i).getJSONObject("media");
                        JSONArray transcodingArray = mediaObject.getJSONArray("transcodings");
                        // Only transcodings whose url contains "progressive" set the stream URL,
                        // and a later match overwrites an earlier one; a track with none gets no
                        // stream URL set here.
                        for (int j = 0; j < transcodingArray.length(); j++) {
                            String trackUrl = transcodingArray.getJSONObject(j).getString("url");
                            if (trackUrl.contains("progressive"))
                                song.setStreamUrl(transcodingArray.getJSONObject(j).getString("url"));
                        }
                        tracks.add(song);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Extra view-type-1 rows go in for every ads provider except "stap". The same
                // object is inserted at each position. Needs at least one track so that index 1
                // is still a valid insert position.
                if (tracks.size() >= 1 && !SplashActivity.musicAdsProvider.equals("stap")) {
                    OnlineSong itemBanner = new OnlineSong();
                    itemBanner.setViewType(1);
                    tracks.add(1, itemBanner);
                    // tracks.size() is read again on each pass, so the bound grows as rows go in.
                    // With 20 tracks: after the row at 1 the size is 21; j=0 inserts at 11 (size
                    // 22), j=1 inserts at 19 (size 23), j=2 gives 27, past the end, and the loop
                    // stops at j=3 since 23/7 is 3. Ad rows end at 1, 11 and 19.
                    for (int j = 0; j < tracks.size() / 7; j++) {
                        // Inserts go in increasing order, so earlier ad rows never shift and pos
                        // is the final index: 11, 19, 27 and so on, eight apart.
                        int pos = 3 + 8 * (j + 1);
                        if (pos < tracks.size()) {
                            tracks.add(pos, itemBanner);
                        }
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The result travels in the task's tracks field, not in the return value.
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // onPostExecute runs on the main thread, so hideLoading may touch the adapter and the
            // dialog.
            hideLoading(aVoid);
        }

        protected void hideLoading(Void voids) {
            super.onPostExecute(voids);
            // The outer list is named through ArtistTracksFragment.this because the task's own
            // tracks field shadows it.
            ArtistTracksFragment.this.tracks.addAll(tracks);
            adapter.notifyDataSetChanged();
            // Reached after success or failure alike, since doInBackground catches its errors, so
            // the dialog always closes.
            progressDialog.dismiss();
        }
    }

    /**
     * Plays the row at position, an index into the same list the tap came from. Only a stream URL
     * containing "progressive" is looked up on a new thread; any other value shows the error text
     * at once on the calling thread.
     */
    public void playTrack(final int position) {
        final OnlineSong s = tracks.get(position);
        if (s.getStreamUrl().contains("progressive")) {
            Thread getStream = new Thread() {
                public void run() {
                    // Each lookup keeps its own result, so a lookup started by another tap can't
                    // change it, and a failed one can't play the stream of the track before.
                    String streamUrl = null;
                    try {
                        try {
                            String responseBody = "";
                            // The stored transcoding address plus client_id is requested; its JSON
                            // reply carries the playable address under "url".
                            String finalTrackUrl = s.getStreamUrl() + "?client_id=" + MainActivity.clientId;
                            URL url = new URL(finalTrackUrl);
                            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                            InputStream inputStream = httpURLConnection.getInputStream();
                            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

                            String line = "";
                            while (line != null) {
                                line = bufferedReader.readLine();
                                responseBody = responseBody + line;
                            }
                            bufferedReader.close();
                            httpURLConnection.disconnect();
                            try {
                                JSONObject jsonObject = new JSONObject(responseBody);
                                // A reply without "url" leaves streamUrl null, which leads to the
                                // error text below.
                                if (jsonObject.has("url"))
                                    streamUrl = jsonObject.getString("url");
                                else
                                    streamUrl = null;
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // Waits 1.5 seconds after the lookup before anything is played or shown,
                        // whether the lookup worked or not.
                        sleep(1500);
                    } catch (InterruptedException e) {
                        // playback is still attempted in the finally block
                    } finally {
                        // finally runs after success, failure or interruption, so each lookup ends
                        // in either playback or the error text.
                        if (streamUrl != null) {
                            Log.d("songUrl = ", streamUrl);
                            // Once the counter reaches adShow, playSongWithAd is called directly
                            // from this thread and the counter restarts at 0; below it, the count
                            // carries on to later taps.
                            if (SplashActivity.tapCount >= SplashActivity.adShow) {
                                MusicActivity.playSongWithAd(streamUrl, "online", getContext());
                                SplashActivity.tapCount = 0;
                            } else {
                                final String url = streamUrl;
                                // The player is only driven on the main thread, as the taps drive
                                // it.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        MusicActivity.play(url, "online", getContext());
                                    }
                                });
                            }
                        } else {
                            // Views and the player may only be touched on the main thread.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Clears the player, which the tap listener already stopped,
                                    // and swaps the title and artist the tap had shown for the
                                    // error text.
                                    MusicActivity.mediaPlayer.reset();
                                    MusicActivity.miniTitle.setText("Sorry.. This song can't playing. Please select other song...");
                                    MusicActivity.miniArtist.setText("No Artist");
                                }
                            });
                        }
                    }
        }
        };
        getStream.start();
        } else {
        // Runs on the main thread, since playTrack is called from the tap, so the views can be set
        // directly here.
        MusicActivity.mediaPlayer.reset();
        MusicActivity.miniTitle.setText("Sorry.. This song can't playing. Please select other song...");
        MusicActivity.miniArtist.setText("No Artist");
        }
    }

}
