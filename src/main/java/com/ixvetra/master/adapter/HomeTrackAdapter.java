/*
 * Shows OnlineSong entries as home rows, each with a round image and a title. The list passed in
 * is held by reference, so the row count and bound data follow later changes the caller makes to
 * it. There is one row layout, and each bind picks the image source from SplashActivity.adsAllowed
 * as it stands at that moment.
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
import com.ixvetra.master.activity.SplashActivity;
import com.ixvetra.master.model.OnlineSong;
import com.paradox.mjackson.mp3.offline.R;

import java.util.ArrayList;

public class HomeTrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  Context context;
  ArrayList<OnlineSong> tracks;

  public HomeTrackAdapter(Context context, ArrayList<OnlineSong> tracks) {
    this.context = context;
    this.tracks = tracks;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return createTrackHolder(parent, viewType);
  }

  /**
   * Inflates item_track_home without attaching it, since RecyclerView adds the row itself;
   * viewType is ignored.
   */
  public HomeTrackHolder createTrackHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(context).inflate(R.layout.item_track_home, parent, false);
    return new HomeTrackHolder(view);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    HomeTrackHolder trackHolder = (HomeTrackHolder) holder;
    OnlineSong song = tracks.get(position);
    // When the flag is false, every row shows the bundled icon instead of the song's image URL;
    // loading into a recycled view through Glide replaces whatever that view was showing.
    if (SplashActivity.adsAllowed) {
      Glide.with(context).load(song.getImageUrl()).placeholder(R.drawable.icon512).into(trackHolder.imageView);
    } else {
      Glide.with(context).load(R.drawable.icon512).placeholder(R.drawable.icon512).into(trackHolder.imageView);

    }


    trackHolder.titleView.setText(song.getTitle());
  }

  @Override
  public int getItemCount() {
    // tracks must be non-null when the view asks for its count.
    return tracks.size();
  }

  class HomeTrackHolder extends RecyclerView.ViewHolder {

    CircularImageView imageView;
    TextView titleView;

    public HomeTrackHolder(View view) {
      super(view);
      imageView = view.findViewById(R.id.track_image);
      titleView = view.findViewById(R.id.track_title);
    }
  }
}
