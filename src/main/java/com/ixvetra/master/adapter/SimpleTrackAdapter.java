/*
 * Presents LibrarySong entries in the round-image home row layout, always with the bundled icon
 * and the song's title. There is a single row type and getViewType is never consulted, so every
 * entry is shown as a track row.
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
import com.ixvetra.master.model.LibrarySong;
import com.paradox.mjackson.mp3.offline.R;

import java.util.ArrayList;

public class SimpleTrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  Context context;
  ArrayList<LibrarySong> tracks;

  public SimpleTrackAdapter(Context context, ArrayList<LibrarySong> tracks) {
    this.context = context;
    this.tracks = tracks;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // viewType is ignored, and each row inflates item_track_home.
    View view = LayoutInflater.from(context).inflate(R.layout.item_track_home, parent, false);
    return new SimpleTrackHolder(view);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    SimpleTrackHolder trackHolder = (SimpleTrackHolder) holder;
    LibrarySong song = tracks.get(position);
    // Loading the icon through Glide replaces any request still pending for this recycled image
    // view.
    Glide.with(context).load(R.drawable.icon512).into(trackHolder.imageView);
    trackHolder.titleView.setText(song.getTitle());
  }

  @Override
  public int getItemCount() {
    // tracks must be non-null here.
    return tracks.size();
  }

  class SimpleTrackHolder extends RecyclerView.ViewHolder {

    CircularImageView imageView;
    TextView titleView;

    public SimpleTrackHolder(View view) {
      super(view);
      imageView = view.findViewById(R.id.track_image);
      titleView = view.findViewById(R.id.track_title);
    }
  }
}
