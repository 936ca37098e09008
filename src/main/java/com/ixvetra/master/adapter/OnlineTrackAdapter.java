/*
 * Lists OnlineSong entries as track rows that show title and duration, with native ad rows placed
 * wherever an entry's type value is 1. Track rows are filled in onBindViewHolder. Ad rows are
 * filled once, when OnlineNativeAdHolder is constructed, by setupAd and the asynchronous callback
 * of the source SplashActivity.musicAdsProvider names at that moment. Because the caller's list is
 * held by reference, later changes to it are what the count, types and binds read.
 */
package com.ixvetra.master.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.ixvetra.master.activity.SplashActivity;
import com.ixvetra.master.model.OnlineSong;
import com.paradox.mjackson.mp3.offline.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Online track list. Each OnlineSong's getViewType picks the row: 0 for a track, 1 for a native ad.
 */
public class OnlineTrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  Context context;
  ArrayList<OnlineSong> tracks;

  /**
   * These must equal the values OnlineSong.getViewType returns, because getItemViewType forwards
   * that value unchanged.
   */
  private final int viewTypeTrack = 0;
  private final int viewTypeAd = 1;

  public OnlineTrackAdapter(Context context, ArrayList<OnlineSong> tracks) {
    this.context = context;
    this.tracks = tracks;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    if (viewType == viewTypeTrack) {
      // Track rows inflate item_track_online, which holds both the title view and the duration
      // view.
      View view = LayoutInflater.from(context).inflate(R.layout.item_track_online, parent, false);
      return new OnlineTrackHolder(view);
    } else if (viewType == viewTypeAd) {
      if (SplashActivity.musicAdsProvider.equals("stap"))
        return null;
      else {
        // Both ad sources inflate item_native_list, and setupAd then shows only the part for the
        // active source.
        View view = LayoutInflater.from(context).inflate(R.layout.item_native_list, parent, false);
        return new OnlineNativeAdHolder(view);
      }
    }
    return null;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    // Ad rows are skipped here, so rebinding a recycled ad holder to a new position leaves its
    // earlier ad in place.
    if (getItem(position).getViewType() == viewTypeTrack) {
      OnlineTrackHolder trackHolder = (OnlineTrackHolder) holder;
      OnlineSong song = tracks.get(position);
      trackHolder.titleView.setText(song.getTitle());
      long currentDuration = song.getDuration();
      // The duration is formatted as a time of day, so it must not be shifted by the local time zone
      SimpleDateFormat durationFormat = new SimpleDateFormat(currentDuration >= 3600000 ? "H:mm:ss" : "mm:ss");
      durationFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
      // An hour or more keeps its hour: 3725000 ms shows as "1:02:05".
      String duration = durationFormat.format(new Date(currentDuration));
      trackHolder.durationView.setText(duration);
    }
  }

  @Override
  public int getItemCount() {
    // A null list counts as zero rows.
    return tracks != null ? tracks.size() : 0;
  }

  @Override
  public int getItemViewType(int position) {
    return tracks.get(position).getViewType();
  }

  public OnlineSong getItem(int position) {
    return tracks.get(position);
  }

  class OnlineTrackHolder extends RecyclerView.ViewHolder {

    TextView titleView;
    TextView durationView;


    public OnlineTrackHolder(View view) {
      super(view);
      titleView = view.findViewById(R.id.track_title);
      durationView = view.findViewById(R.id.track_duration);
    }
  }


  /**
   * Through the OnlineTrackHolder constructor it also looks up titleView and durationView by the
   * track ids inside the ad layout.
   */
  public class OnlineNativeAdHolder extends OnlineTrackHolder implements View.OnClickListener {
    private TemplateView templateView;
    RelativeLayout listContainer;

    private NativeAdLayout nativeAdLayout;
    private LinearLayout adContainer;
    private LinearLayout adChoicesContainer;

    public OnlineNativeAdHolder(View itemView) {
      super(itemView);
      listContainer = itemView.findViewById(R.id.lytNativeList);
      templateView = itemView.findViewById(R.id.my_template);
      nativeAdLayout = itemView.findViewById(R.id.native_list_container);
      adChoicesContainer = itemView.findViewById(R.id.ad_choices_container);
      // setupAd must come after the lookups, since every branch sets the visibility of those
      // views.
      setupAd(itemView);
      itemView.setOnClickListener(this);
    }

    private void setupAd(View itemView) {
      // The "ad" source shows the template view and hides NativeAdLayout; the load listener later
      // keeps the container visible or hides it.
      if (SplashActivity.musicAdsProvider.equals("ad")) {
        listContainer.setVisibility(View.VISIBLE);
        nativeAdLayout.setVisibility(View.GONE);
        templateView.setVisibility(View.VISIBLE);


        // The unit id is read from musicNativeAdId when the holder is built.
        AdLoader.Builder builder = new AdLoader.Builder(context, SplashActivity.musicNativeAdId);
        AdLoader adLoader = builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
          @Override
          public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
            // Default template styling is set before the ad is handed over.
            com.google.android.ads.nativetemplates.NativeTemplateStyle styles = new com.google.android.ads.nativetemplates.NativeTemplateStyle.Builder().build();
            templateView.setStyles(styles);
            templateView.setNativeAd(unifiedNativeAd);
          }
        }).withAdListener(new AdListener() {

          @Override
          public void onAdFailedToLoad(int errorCode) {
            // Hide the whole item if an error occurs
            listContainer.setVisibility(View.GONE);
          }

          @Override
          public void onAdLoaded() {
            listContainer.setVisibility(View.VISIBLE);
          }
        }).withNativeAdOptions(new com.google.android.gms.ads.formats.NativeAdOptions.Builder().build()).build();

        // loadAd returns at once, and the callbacks above fire later on their own.
        adLoader.loadAd(new AdRequest.Builder().build());
      } else if (SplashActivity.musicAdsProvider.equals("fb")) {
        listContainer.setVisibility(View.VISIBLE);
        nativeAdLayout.setVisibility(View.VISIBLE);
        templateView.setVisibility(View.GONE);


        // Initialization is repeated for each ad holder this adapter creates.
        AudienceNetworkAds.initialize(context);

        // Declared final so the anonymous listener below can read it and compare it.
        final NativeBannerAd bannerAd = new NativeBannerAd(context, SplashActivity.musicNativeAdId);

        AdSettings.addTestDevice("");

        bannerAd.setAdListener(new NativeAdListener() {
          @Override
          public void onError(Ad ad, AdError adError) {
            // Ad error callback
            listContainer.setVisibility(View.GONE);
          }

          @Override
          public void onAdLoaded(Ad ad) {
            // Ad loaded callback

            if (bannerAd == null || bannerAd != ad) {
              return;
            }
            // Binding happens only for a callback that carries this holder's own bannerAd.
            bindFacebookAd(bannerAd);
          }

          @Override
          public void onAdClicked(Ad ad) {
            // Ad clicked callback
          }

          @Override
          public void onLoggingImpression(Ad ad) {
            // Ad impression logged callback
          }

          @Override
          public void onMediaDownloaded(Ad ad) {
            // Native ad finished downloading all assets
          }
        });


        // The listener is attached before this call, so both outcomes reach it.
        bannerAd.loadAd();
      } else {
        // For any other provider value the container is hidden and no ad is requested.
        listContainer.setVisibility(View.GONE);
      }

    }

    @Override
    public void onClick(View v) {

    }

    private void bindFacebookAd(NativeBannerAd ad) {
      // Unregistering drops the ad's earlier view registration before new views are bound.
      ad.unregisterView();

      LayoutInflater inflater = LayoutInflater.from(context);
      // Inflating with nativeAdLayout as parent but attachToRoot false gives the right layout
      // params, and addView then attaches it; each call adds one more container.
      adContainer = (LinearLayout) inflater.inflate(R.layout.fan_native_list_layout, nativeAdLayout, false);
      nativeAdLayout.addView(adContainer);

      AdOptionsView adOptionsView = new AdOptionsView(context, ad, nativeAdLayout);
      if (adChoicesContainer != null) {
        // Clearing first leaves exactly one choices view, inserted at index 0.
        adChoicesContainer.removeAllViews();
        adChoicesContainer.addView(adOptionsView, 0);

      }

      // Setting the Text
      TextView nativeAdTitle = adContainer.findViewById(R.id.native_ad_title);
      TextView nativeAdSocialContext = adContainer.findViewById(R.id.native_ad_social_context);

      TextView sponsoredLabel = adContainer.findViewById(R.id.native_ad_sponsored_label);

      AdIconView nativeAdIcon = adContainer.findViewById(R.id.native_icon_view);

      Button nativeAdCallToAction = adContainer.findViewById(R.id.native_ad_call_to_action);

      nativeAdCallToAction.setText(ad.getAdCallToAction());
      // When there is no call to action the button becomes INVISIBLE, so its space stays reserved.
      nativeAdCallToAction.setVisibility(
        ad.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);

      // The title field is filled with the advertiser name.
      nativeAdTitle.setText(ad.getAdvertiserName());
      nativeAdSocialContext.setText(ad.getAdSocialContext());
      sponsoredLabel.setText(ad.getSponsoredTranslation());

      // The clickable areas of the ad
      List<View> clickableViews = new ArrayList<>();
      clickableViews.add(nativeAdTitle);

      clickableViews.add(nativeAdCallToAction);

      // adContainer is the registered ad view and nativeAdIcon its icon; clicks count only on the
      // title and the call-to-action button.
      ad.registerViewForInteraction(adContainer, nativeAdIcon, clickableViews);


    }
  }


}
