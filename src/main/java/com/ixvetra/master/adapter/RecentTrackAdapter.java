/*
 * Shows AssetSong entries as home-style rows with a round image and a title, in the same
 * item_track_home layout the home rows use. There is one row type, and the caller's list is held
 * by reference, so later changes to it are what the count and binds read.
 */
package com.ixvetra.master.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.ixvetra.master.model.AssetSong;
import com.paradox.mjackson.mp3.offline.R;

import java.util.ArrayList;

public class RecentTrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  Context context;
  ArrayList<AssetSong> tracks;

  public RecentTrackAdapter(Context context, ArrayList<AssetSong> tracks) {
    this.context = context;
    this.tracks = tracks;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return createTrackHolder(parent, viewType);
  }

  public RecentTrackHolder createTrackHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(context).inflate(R.layout.item_track_home, parent, false);
    return new RecentTrackHolder(view);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    RecentTrackHolder trackHolder = (RecentTrackHolder) holder;
    AssetSong song = tracks.get(position);
    // Every row gets the bundled icon, with no placeholder and no per-song image, so the song
    // supplies only the title.
    Glide.with(context).load(R.drawable.icon512).into(trackHolder.imageView);
    trackHolder.titleView.setText(song.getTitle());
  }

  @Override
  public int getItemCount() {
    // tracks must be non-null when the view asks for its count.
    return tracks.size();
  }

  class RecentTrackHolder extends RecyclerView.ViewHolder {

    CircularImageView imageView;
    TextView titleView;

    public RecentTrackHolder(View view) {
      super(view);
      imageView = view.findViewById(R.id.track_image);
      titleView = view.findViewById(R.id.track_title);
    }
  }
}
