/*
 * Lists offline LibrarySong entries, mixing title-only track rows with native ad rows according to
 * each entry's own type value. Ad rows request their ad when the holder is built, not when it is
 * bound: for type 1, onCreateViewHolder creates an OfflineNativeAdHolder whose constructor calls
 * setupAd, and the matching callback then fills or hides the row. The ad source and its unit id
 * come from SplashActivity.musicAdsProvider and musicNativeAdId as read at that moment.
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
import com.ixvetra.master.model.LibrarySong;
import com.paradox.mjackson.mp3.offline.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Offline library list. Each LibrarySong's getViewType chooses a track row (0) or a native ad row (1).
 */
public class OfflineTrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  Context context;
  ArrayList<LibrarySong> tracks;

  /**
   * These constants must match the values LibrarySong.getViewType returns, since getItemViewType
   * passes that value straight through.
   */
  private final int viewTypeTrack = 0;
  private final int viewTypeAd = 1;

  public OfflineTrackAdapter(Context context, ArrayList<LibrarySong> tracks) {
    this.context = context;
    this.tracks = tracks;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

    if (viewType == viewTypeTrack) {
      // Track rows use item_track_offline and carry only a title.
      View view = LayoutInflater.from(context).inflate(R.layout.item_track_offline, parent, false);
      return new OfflineTrackHolder(view);
    } else if (viewType == viewTypeAd) {
      if (SplashActivity.musicAdsProvider.equals("stap"))
        return null;
      else {
        // Both ad sources share item_native_list, and setupAd later decides which of its parts is
        // visible.
        View view = LayoutInflater.from(context).inflate(R.layout.item_native_list, parent, false);
        return new OfflineNativeAdHolder(view);
      }
    }
    return null;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    // Only track rows are bound; an ad row keeps whatever its holder loaded at creation, even when
    // it is recycled for another position.
    if (getItem(position).getViewType() == viewTypeTrack) {
      OfflineTrackHolder trackHolder = (OfflineTrackHolder) holder;
      LibrarySong song = tracks.get(position);
      trackHolder.titleView.setText(song.getTitle());
    }
  }

  @Override
  public int getItemCount() {
    // A null list counts as empty, so the view shows no rows.
    return tracks != null ? tracks.size() : 0;
  }

  @Override
  public int getItemViewType(int position) {
    // The type comes from the entry itself, so ads appear wherever the caller placed type-1
    // entries in the list.
    return tracks.get(position).getViewType();
  }

  public LibrarySong getItem(int position) {
    return tracks.get(position);
  }

  class OfflineTrackHolder extends RecyclerView.ViewHolder {

    TextView titleView;

    public OfflineTrackHolder(View view) {
      super(view);
      titleView = view.findViewById(R.id.track_title);
    }
  }

  public class OfflineNativeAdHolder extends OfflineTrackHolder implements View.OnClickListener {
    private TemplateView templateView;
    RelativeLayout listContainer;

    private NativeAdLayout nativeAdLayout;
    private LinearLayout adContainer;
    private LinearLayout adChoicesContainer;


    /**
     * The views must be looked up before setupAd runs, because its branches and load callbacks set
     * their visibility.
     */
    public OfflineNativeAdHolder(View itemView) {
      super(itemView);
      listContainer = itemView.findViewById(R.id.lytNativeList);
      templateView = itemView.findViewById(R.id.my_template);
      nativeAdLayout = itemView.findViewById(R.id.native_list_container);
      adChoicesContainer = itemView.findViewById(R.id.ad_choices_container);
      setupAd(itemView);
      itemView.setOnClickListener(this);
    }

    private void setupAd(View itemView) {
      // With the "ad" source, the template view shows the ad and NativeAdLayout is hidden; the
      // list container starts visible and the load listener keeps it or hides it.
      if (SplashActivity.musicAdsProvider.equals("ad")) {
        listContainer.setVisibility(View.VISIBLE);
        nativeAdLayout.setVisibility(View.GONE);
        templateView.setVisibility(View.VISIBLE);


        AdLoader.Builder builder = new AdLoader.Builder(context, SplashActivity.musicNativeAdId);
        AdLoader adLoader = builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
          @Override
          public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
            // A default NativeTemplateStyle is applied before the ad is handed to the template
            // view.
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

        // The request is asynchronous, so the callbacks above run later, possibly after the holder
        // is already bound to a position.
        adLoader.loadAd(new AdRequest.Builder().build());
      } else if (SplashActivity.musicAdsProvider.equals("fb")) {
        listContainer.setVisibility(View.VISIBLE);
        nativeAdLayout.setVisibility(View.VISIBLE);
        templateView.setVisibility(View.GONE);


        // Initialization runs for every ad holder created, before the ad object is made.
        AudienceNetworkAds.initialize(context);

        // Declared final so the listener below can compare the loaded ad with it.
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
            // bindFacebookAd runs only when the callback carries this holder's own bannerAd.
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


        // The listener is set before loading starts, so it is already in place for either outcome.
        bannerAd.loadAd();
      } else {
        // Any other provider value hides the container and requests no ad.
        listContainer.setVisibility(View.GONE);
      }

    }

    @Override
    public void onClick(View v) {

    }

    private void bindFacebookAd(NativeBannerAd ad) {
      // Unregistering first detaches the ad from any views it was registered with before this
      // binding.
      ad.unregisterView();

      LayoutInflater inflater = LayoutInflater.from(context);
      // Inflated against nativeAdLayout without attaching, so it gets that parent's layout params,
      // and then added by hand; each call adds one more container.
      adContainer = (LinearLayout) inflater.inflate(R.layout.fan_native_list_layout, nativeAdLayout, false);
      nativeAdLayout.addView(adContainer);

      AdOptionsView adOptionsView = new AdOptionsView(context, ad, nativeAdLayout);
      // The choices view is inserted at index 0 after clearing, so the container holds only this
      // ad's choices view.
      if (adChoicesContainer != null) {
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
      // INVISIBLE rather than GONE keeps the button's space when the ad has no call to action.
      nativeAdCallToAction.setVisibility(
        ad.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);

      // The title view shows the advertiser name.
      nativeAdTitle.setText(ad.getAdvertiserName());
      nativeAdSocialContext.setText(ad.getAdSocialContext());
      sponsoredLabel.setText(ad.getSponsoredTranslation());

      // The clickable areas of the ad
      List<View> clickableViews = new ArrayList<>();
      clickableViews.add(nativeAdTitle);

      clickableViews.add(nativeAdCallToAction);

      // Registers adContainer for the ad's impression and click handling, with the icon view as
      // its icon; only the title and the button take clicks.
      ad.registerViewForInteraction(adContainer, nativeAdIcon, clickableViews);


    }
  }


}
