/*
 * Shows a list of AssetSong items in a RecyclerView, where each item's own view type makes its row
 * either a song title or a native ad. Ad rows pick their ad network from the static
 * SplashActivity.musicAdsProvider string: "ad" loads a Google unified native ad into a
 * TemplateView, "fb" loads an Audience Network NativeBannerAd into a NativeAdLayout, and any other
 * value hides the row. Ad loading starts in the ad view holder's constructor rather than in
 * onBindViewHolder, so it runs once for each holder the RecyclerView creates. A recycled ad holder
 * keeps whatever ad it already loaded.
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
import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.ixvetra.master.activity.SplashActivity;
import com.ixvetra.master.model.AssetSong;
import com.paradox.mjackson.mp3.offline.R;

import java.util.ArrayList;
import java.util.List;

public class TrackListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Context context;
    /**
     * The adapter stores the caller's list reference, so row count and content always reflect that
     * same list object.
     */
    ArrayList<AssetSong> tracks;
    /**
     * These values must match what AssetSong.getViewType returns, because getItemViewType passes
     * that value straight through.
     */
    private final int TYPE_TRACK = 0;
    private final int TYPE_AD = 1;

    public TrackListAdapter(Context context, ArrayList<AssetSong> tracks) {

        this.context = context;
        this.tracks = tracks;
    }


    @Override
    public int getItemViewType(int position) {
        // Ad slots are ordinary entries in the tracks list, so an item at position 3 whose view
        // type is 1 becomes an ad row at position 3.
        return tracks.get(position).getViewType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == TYPE_TRACK){
            // The layout is inflated without attaching to the parent because RecyclerView attaches
            // holder views itself.
            View view = LayoutInflater.from(context).inflate(R.layout.item_track_offline, parent, false);
            return new TrackViewHolder(view);
        }else if (viewType == TYPE_AD){
            if (SplashActivity.musicAdsProvider.equals("stap")){
                return null;
            }else {
                // The ad layout is inflated for every provider except "stap". loadNativeAd then
                // decides which container is visible.
                View view = LayoutInflater.from(context).inflate(R.layout.item_native_list, parent, false);
                return new NativeAdViewHolder(view);
            }

        }

        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Only track rows are bound here. Ad rows get their content from the load started in their
        // constructor, so rebinding them does nothing.
        if (getTrack(position).getViewType() == TYPE_TRACK){
            TrackViewHolder trackHolder = (TrackViewHolder)holder;
            AssetSong track = tracks.get(position);
            trackHolder.titleView.setText(track.getTitle());

        }
    }


    @Override
    public int getItemCount() {
        // A null list gives zero rows instead of throwing, but the other methods index tracks
        // directly and assume it is non-null.
        return tracks != null ? tracks.size() : 0;

    }

    /**
     * Returns the list entry at the given position. ArrayList throws IndexOutOfBoundsException for
     * a position outside 0 to size-1.
     */
    public AssetSong getTrack(int position){

            return tracks.get(position);

    }

    //region ViewHolders
    class TrackViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;

        public TrackViewHolder(View v) {
            super(v);

            // Looks up the title view once when the holder is created, so binding only has to set
            // its text.
            titleView = v.findViewById(R.id.track_title);

        }
    }



    /**
     * Inherits from TrackViewHolder, so its constructor also runs the track_title lookup against
     * the ad layout.
     */
    public class NativeAdViewHolder extends TrackViewHolder implements View.OnClickListener{
        RelativeLayout nativeListLayout;
        private TemplateView templateView;
        private NativeAdLayout nativeAdContainer;
        private LinearLayout adChoicesContainer;
        private LinearLayout fanAdContainer;


        public NativeAdViewHolder(View v) {
            super(v);
            nativeListLayout = v.findViewById(R.id.lytNativeList);
            templateView = v.findViewById(R.id.my_template);
            nativeAdContainer = v.findViewById(R.id.native_list_container);
            adChoicesContainer = v.findViewById(R.id.ad_choices_container);
            // Runs after every findViewById above, because loadNativeAd and its callbacks read
            // those fields.
            loadNativeAd(v);
            v.setOnClickListener(this);
        }
        private void loadNativeAd(View view) {
            // The provider string is read at holder creation time. Changing it later affects only
            // holders created afterwards.
            if (SplashActivity.musicAdsProvider.equals("ad")){
                nativeListLayout.setVisibility(View.VISIBLE);
                // The Google path shows only the TemplateView and hides the Audience Network
                // container.
                nativeAdContainer.setVisibility(View.GONE);
                templateView.setVisibility(View.VISIBLE);
                // Uses the shared ad unit id from SplashActivity for whichever network is
                // selected.
                AdLoader adLoader = new AdLoader.Builder(context, SplashActivity.musicNativeAdId)
                        .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                            @Override
                            public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                                // An empty builder gives the template its default styling.
                                NativeTemplateStyle styles = new NativeTemplateStyle.Builder().build();

                                templateView.setStyles(styles);
                                templateView.setNativeAd(unifiedNativeAd);
                            }
                        }).withAdListener(new AdListener() {
                            @Override
                            public void onAdFailedToLoad(int i) {
                                // A failed load collapses the whole ad row so no empty space is
                                // left in the list.
                                nativeListLayout.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAdLoaded() {
                                // Shows the row again once the ad arrives.
                                nativeListLayout.setVisibility(View.VISIBLE);
                            }
                        })
                        .withNativeAdOptions(new NativeAdOptions.Builder()
                                .build())
                        .build();

                adLoader.loadAd(new AdRequest.Builder().build());
            }else if (SplashActivity.musicAdsProvider.equals("fb")){
                nativeListLayout.setVisibility(View.VISIBLE);
                // The Audience Network path does the reverse of the Google path: it shows
                // nativeAdContainer and hides the template.
                nativeAdContainer.setVisibility(View.VISIBLE);
                templateView.setVisibility(View.GONE);
                // The SDK is initialized before the NativeBannerAd is constructed and loaded.
                AudienceNetworkAds.initialize(context);
                final NativeBannerAd nativeBannerAd = new NativeBannerAd(context, SplashActivity.musicNativeAdId);
                AdSettings.addTestDevice("");
                NativeAdListener nativeAdListener = new NativeAdListener() {
                    @Override
                    public void onMediaDownloaded(Ad ad) {
                    }

                    @Override
                    public void onError(Ad ad, AdError adError) {
                        // An error hides the row the same way a Google load failure does.
                        nativeListLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                        // Ignores callbacks for any Ad object other than the one this holder
                        // created, so only its own ad is rendered.
                        if (nativeBannerAd == null || nativeBannerAd != ad) {
                            return;
                        }
                        renderFanAd(nativeBannerAd);
                    }

                    @Override
                    public void onAdClicked(Ad ad) {
                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {
                    }
                };

                nativeBannerAd.setAdListener(nativeAdListener);

                // Request an ad from the ad server
                nativeBannerAd.loadAd();

            }else {
                nativeListLayout.setVisibility(View.GONE);
            }

        }

        /**
         * Inflates the banner layout into nativeAdContainer, attaches the AdOptionsView, fills the
         * text fields from the ad, and registers the views for clicks and impressions.
         */
        private void renderFanAd(NativeBannerAd nativeBannerAd) {


            // Unregister last ad
            nativeBannerAd.unregisterView();

            // Add the Ad view into the ad container.
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflate the Ad view.
            fanAdContainer = (LinearLayout) inflater.inflate(R.layout.fan_native_list_layout, nativeAdContainer, false);
            // The inflated layout is added manually because it was inflated with attachToRoot set
            // to false.
            nativeAdContainer.addView(fanAdContainer);
            // Adding the AdOptionsView programmatically
            AdOptionsView adOptionsView = new AdOptionsView(context, nativeBannerAd, nativeAdContainer);
            // The ad choices container may be absent from the layout. It is cleared first so only
            // one options view is ever shown.
            if (adChoicesContainer != null) {
                adChoicesContainer.removeAllViews();
                adChoicesContainer.addView(adOptionsView, 0);
            }

            // Create native UI using the ad metadata.
            TextView nativeAdTitle = fanAdContainer.findViewById(R.id.native_ad_title);
            // All these views are looked up inside fanAdContainer, not the holder's root view, so
            // the ids must exist in fan_native_list_layout.
            TextView nativeAdSocialContext = fanAdContainer.findViewById(R.id.native_ad_social_context);
            TextView sponsoredLabel = fanAdContainer.findViewById(R.id.native_ad_sponsored_label);
            AdIconView nativeAdIconView = fanAdContainer.findViewById(R.id.native_icon_view);
            Button nativeAdCallToAction = fanAdContainer.findViewById(R.id.native_ad_call_to_action);

            // Set the Text.
            nativeAdCallToAction.setText(nativeBannerAd.getAdCallToAction());
            // INVISIBLE rather than GONE keeps the button's space, so the row layout does not
            // shift when an ad has no call to action.
            nativeAdCallToAction.setVisibility(
                    nativeBannerAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
            nativeAdTitle.setText(nativeBannerAd.getAdvertiserName());
            nativeAdSocialContext.setText(nativeBannerAd.getAdSocialContext());
            sponsoredLabel.setText(nativeBannerAd.getSponsoredTranslation());

            // Create a list of clickable views
            List<View> clickableViews = new ArrayList<>();
            // Only the title and the call-to-action button are passed as clickable. The icon is
            // passed to the SDK separately as the ad icon view.
            clickableViews.add(nativeAdTitle);
            clickableViews.add(nativeAdCallToAction);

            // Register the ad view, its icon and the clickable views for interaction.
            nativeBannerAd.registerViewForInteraction(
                    fanAdContainer, nativeAdIconView, clickableViews);
        }

        @Override
        public void onClick(View view) {

        }
    }

    //endregion






}
