/*
 * Runs the launch screen. It spins the splash image and waits 3.5 seconds on a worker thread. When
 * a network is up, it fetches a per-package ad configuration and a status flag into public static
 * fields before moving on. On first run a privacy policy must be accepted. After that,
 * proceedAfterPermissions checks storage permission and, if the fetched availability is "y", shows
 * a start button whose tap runs showInterstitialThenOpen to open MainActivity; otherwise it shows
 * a maintenance dialog. Without a network, or on Back, a connection dialog offers offline play,
 * restart or quit.
 */
package com.ixvetra.master.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdExtendedListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

import com.google.android.gms.ads.MobileAds;
import com.ixvetra.master.AppPreferences;
import com.onesignal.OneSignal;
import com.paradox.mjackson.mp3.offline.R;
import com.startapp.sdk.adsbase.StartAppSDK;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {
    /**
     * Set in onCreate from the application context. ConfigFetchTask matches it against each
     * entry's "package" key and appends it to the status query, so it must be set before the task
     * runs.
     */
    static String packageName;

    /**
     * Posts onto the UI thread, because showPrivacyPolicy and proceedAfterPermissions are called
     * from the splash worker thread.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The interstitial holders are public static, so they can be reached without an instance.
     * googleInterstitial is filled by initGoogleAds and fbInterstitial by the "fb" branch of
     * showInterstitialThenOpen.
     */
    public static com.google.android.gms.ads.InterstitialAd googleInterstitial;
    public static InterstitialAd fbInterstitial;

    /**
     * Set to true only by the Play Offline button of the connection dialog; nothing here sets it
     * back to false.
     */
    public static boolean playOffline = false;
    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult, so both places
     * depend on this one value.
     */
    static int permissionRequestCode = 11111;

    /**
     * Passed as the app id to StartAppSDK.init at the start of onCreate.
     */
    public static String startAppId = "STARTAPP_APP_ID";
    public static String clientIdOne = "CLIENT_ID_ONE";
    public static String clientIdTwo = "CLIENT_ID_TWO";
    public static String clientIdThree = "CLIENT_ID_THREE";
    public static String clientIdFour = "CLIENT_ID_FOUR";

    /**
     * Link opened by the maintenance dialog. It stays null when no config entry matches this
     * package, and the dialog then falls back to a fixed store address.
     */
    static String moveLink;

    /**
     * Holds the first run flag read by the worker thread, the policy Accept button and
     * showWarningDialog.
     */
    AppPreferences appPreferences;

    /**
     * Filled from the matched entry's "adShow" integer; it stays 0 when no entry matches.
     */
    public static int adShow;
    public static int tapCount;

    /**
     * The raw "content" value of the status reply; adsAllowed is true only when it equals "allow".
     */
    public static String serverContent = "";
    /**
     * Compared with "y" by proceedAfterPermissions and onRequestPermissionsResult. Any other
     * value, including this empty default left by a failed fetch, leads to the maintenance dialog.
     */
    public static String adsAvailability = "";
    /**
     * Copied one to one from the matched entry's front_ads_* keys; they stay null when no entry
     * matches.
     */
    public static String frontAdsStatus, frontAdsTitle, frontAdsDesc, frontAdsIcon, frontAdsLargeImage, frontAdsPackage;

    /**
     * Ad unit ids chosen by ConfigFetchTask. The first three come from the fb_* or ad_* keys
     * according to mainAdsProvider, and the music ones according to musicAdsProvider.
     */
    public static String interstitialAdId = "";
    public static String bannerAdId = "";
    public static String musicBannerAdId = "";
    public static String nativeAdId = "";
    public static String musicNativeAdId = "";
    public static String musicInterstitialAdId = "";
    public static boolean adsAllowed;
    public static String spareText = "";
    public static String spareText2 = "";
    public static String screenshot1 = "";
    public static String screenshot2 = "";
    public static String screenshot3 = "";
    public static String screenshot4 = "";

    /**
     * Provider codes from the "ads_main" and "ads_music" keys. showInterstitialThenOpen acts on
     * "fb", "ad" and "stap", and onPostExecute acts on "ad".
     */
    public static String mainAdsProvider = "";
    public static String musicAdsProvider = "";

    /**
     * Prefix of the status request's query string; the package name follows it directly, so a
     * package a.b gives ?upid=a.b.
     */
    String upidQuery = "?upid=";
    ImageView splashImage;
    Button startButton;
    ProgressBar progressBar;

    /**
     * Milliseconds the worker thread sleeps before checking the network, so the splash shows for
     * at least this long.
     */
    int splashDelay = 3500;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The StartApp SDK is set up before the layout is inflated.
        StartAppSDK.init(this, startAppId, false);
        setContentView(R.layout.activity_splash);

        // From API 21 the layout is drawn under the system bars. Together with the no-limits flag
        // on API 19+ and the transparent status bar below, this lets the splash fill the whole
        // screen.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }

        // Notifications that arrive while the app is in front are shown as system notifications,
        // and the device is unsubscribed when the user turns notifications off.
        OneSignal.startInit(this)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init();

        packageName = getApplicationContext().getPackageName();

        appPreferences = new AppPreferences(this);
        splashImage = findViewById(R.id.img_splash);
        startButton = findViewById(R.id.startbtn);
        progressBar = findViewById(R.id.progressSplash);
        // One full turn about the image centre every 9000 ms, repeated without end at constant
        // speed; setFillAfter keeps the last frame if the animation stops.
        RotateAnimation anim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(9000);
        anim.setFillAfter(true);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setInterpolator(new LinearInterpolator());
        splashImage.startAnimation(anim);

        // The wait and the network fetch run off the UI thread so the animation keeps turning.
        // Every step that touches views is sent back through mainHandler or runOnUiThread.
        Thread splashThread = new Thread() {
            @Override
            public void run() {
                try {
                    sleep(splashDelay);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Placed in finally so the flow still continues when the sleep is interrupted.
                    if (isNetworkAvailable()) {
                        // The policy and permission steps wait for the fetch, so the availability
                        // they check is the fetched one. The config fields stay at their defaults
                        // ("" or null) when it found no matching entry.
                        try {
                            // get() blocks this worker thread until doInBackground returns, while
                            // onPostExecute still runs on the UI thread. Request and parse
                            // failures are caught inside the task, so the flow normally goes on
                            // with whatever fields were set.
                            new ConfigFetchTask().execute().get();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The flag reads "FIRST" until the policy's Accept button stores "NO";
                        // only then is the policy skipped and permissions checked directly.
                        if(appPreferences.getFirstRunStatus().equals("FIRST")){
                            showPrivacyPolicy();
                        } else {
                            // proceedAfterPermissions touches views and requests permissions, so
                            // it is posted to the UI thread instead of called here.
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    proceedAfterPermissions();
                                }
                            });
                        }
                    } else {
                        // With no active network the fetch is skipped, so the static config fields
                        // keep their current values.
                        showConnectionDialog();
                    }
                }
            }
        };
        splashThread.start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == permissionRequestCode && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Same step as in proceedAfterPermissions: availability "y" swaps the progress bar for
            // the start button, and anything else shows the maintenance dialog.
            if (adsAvailability.equals("y")) {
                progressBar.setVisibility(View.GONE);
                startButton.setVisibility(View.VISIBLE);
                startButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Hiding the button at once keeps a second tap from starting a second ad
                        // load or a second MainActivity.
                        startButton.setVisibility(View.GONE);
                        showInterstitialThenOpen();
                    }
                });
            } else {
                showMaintenanceDialog();
            }
        } else {
            showWarningDialog("permission");
        }
    }

    /**
     * Called from onPostExecute only when the main provider is "ad". The interstitial is shown as
     * soon as it loads, so it can appear while the policy dialog or start button is up.
     * showInterstitialThenOpen does not show this ad.
     */
    public void initGoogleAds() {
        MobileAds.initialize(this);
        googleInterstitial = new com.google.android.gms.ads.InterstitialAd(this);
        googleInterstitial.setAdUnitId(SplashActivity.interstitialAdId);
        AdRequest adRequest = new AdRequest.Builder().build();
        googleInterstitial.loadAd(adRequest);
        // The listener is attached after loadAd has been called; onAdLoaded shows the ad straight
        // away.
        googleInterstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                googleInterstitial.show();
            }
        });
    }

    /**
     * For "fb", MainActivity opens only after the ad is dismissed or fails to load. For "ad" and
     * "stap" it opens at once. Any other provider value, including the empty default, starts
     * nothing.
     */
    public void showInterstitialThenOpen() {
        Intent intent = new Intent(this, MainActivity.class);
        if(SplashActivity.mainAdsProvider.equals("fb")){
            // Non-cancelable wait dialog shown during the load; both onError and onAdLoaded
            // dismiss it.
            final ProgressDialog adDialog = new ProgressDialog(this);

            adDialog.setIndeterminate(false);
            adDialog.setMessage("Please wait while ads data is loading.");
            adDialog.setCancelable(false);
            adDialog.show();
            AudienceNetworkAds.initialize(this);
            // Uses the interstitialAdId that ConfigFetchTask filled from "fb_inter" when the main
            // provider is "fb".
            fbInterstitial = new com.facebook.ads.InterstitialAd(this, SplashActivity.interstitialAdId);
            fbInterstitial.setAdListener(new InterstitialAdExtendedListener() {
                @Override
                public void onError(Ad ad, AdError adError) {
                    // A failed load still opens MainActivity, so a missing ad does not keep the
                    // user on the splash.
                    adDialog.dismiss();
                    fbInterstitial.destroy();
                    startActivity(intent);
                    finish();
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    adDialog.dismiss();
                    fbInterstitial.show();
                }

                @Override
                public void onAdClicked(Ad ad) {

                }

                @Override
                public void onLoggingImpression(Ad ad) {

                }

                @Override
                public void onInterstitialDisplayed(Ad ad) {

                }

                @Override
                public void onInterstitialDismissed(Ad ad) {
                    // On the success path MainActivity opens only when the user closes the
                    // interstitial.
                    startActivity(intent);
                    finish();
                }

                @Override
                public void onRewardedAdCompleted() {

                }

                @Override
                public void onRewardedAdServerSucceeded() {

                }

                @Override
                public void onRewardedAdServerFailed() {

                }

                @Override
                public void onInterstitialActivityDestroyed() {

                }
            });
            fbInterstitial.loadAd();
        } else if(SplashActivity.mainAdsProvider.equals("ad")){
            startActivity(intent);
            finish();
        } else if(SplashActivity.mainAdsProvider.equals("stap")){
            startActivity(intent);
            finish();
        }
    }

    /**
     * Shows the start button once storage access is settled. Also posted from the worker thread
     * and called from the policy Accept button.
     */
    public void proceedAfterPermissions(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23+ the gate is the write storage permission. While it is not granted the
            // storage permissions are requested, and the result continues in
            // onRequestPermissionsResult.
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, permissionRequestCode);
            } else {
                // The permission is already held, so the availability check from
                // onRequestPermissionsResult runs at once.
                if (adsAvailability.equals("y")) {
                    progressBar.setVisibility(View.GONE);
                    startButton.setVisibility(View.VISIBLE);
                    startButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startButton.setVisibility(View.GONE);
                            showInterstitialThenOpen();
                        }
                    });
                } else {
                    showMaintenanceDialog();
                }
            }
        } else {
            // Below API 23 storage permissions are granted at install time, so only the
            // availability is checked.
            if (adsAvailability.equals("y")) {
                progressBar.setVisibility(View.GONE);
                startButton.setVisibility(View.VISIBLE);
                startButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startButton.setVisibility(View.GONE);
                        showInterstitialThenOpen();
                    }
                });
            } else {
                showMaintenanceDialog();
            }
        }
    }

    // Loads the ad configuration and availability status for this package.
    @SuppressLint("StaticFieldLeak")
    private class ConfigFetchTask extends AsyncTask<Void, Void, Void> {
        /**
         * Both reply texts grow by string concatenation as lines are read; readLine drops line
         * endings, so lines are joined with no separator.
         */
        String responseBody = "";
        String upidResponseBody = "";

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // The first request reads a JSON object whose "musicapps" array holds one entry
                // per package.
                URL url = new URL("https://app-config.example/.json");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setUseCaches(false);
                connection.setDefaultUseCaches(false);
                connection.connect();
                InputStream is = connection.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                String line = "";
                // line starts non-null so the loop runs at least once; it ends after readLine
                // returns null at the end of the stream.
                while (line != null) {
                    line = br.readLine();
                    responseBody += line;
                }
                br.close();
                try {
                    JSONObject config = new JSONObject(responseBody);
                    JSONArray musicApps = config.getJSONArray("musicapps");
                    // The loop has no break, so when several entries share this package the last
                    // one wins. getString and getInt throw on a missing key, which ends the loop
                    // at the catch below with the fields before that key already assigned.
                    for (int i = 0; i < musicApps.length(); i++) {
                        if (packageName.equals(musicApps.getJSONObject(i).getString("package"))){
                            adShow = musicApps.getJSONObject(i).getInt("adShow");
                            mainAdsProvider = musicApps.getJSONObject(i).getString("ads_main");
                            musicAdsProvider = musicApps.getJSONObject(i).getString("ads_music");
                            adsAvailability = musicApps.getJSONObject(i).getString("availability");
                            moveLink = musicApps.getJSONObject(i).getString("link_move");
                            screenshot1 = musicApps.getJSONObject(i).getString("sc1");
                            screenshot2 = musicApps.getJSONObject(i).getString("sc2");
                            screenshot3 = musicApps.getJSONObject(i).getString("sc3");
                            screenshot4 = musicApps.getJSONObject(i).getString("sc4");
                            frontAdsStatus = musicApps.getJSONObject(i).getString("front_ads_status");
                            frontAdsTitle = musicApps.getJSONObject(i).getString("front_ads_title");
                            frontAdsDesc = musicApps.getJSONObject(i).getString("front_ads_desc");
                            frontAdsIcon = musicApps.getJSONObject(i).getString("front_ads_icon");
                            frontAdsLargeImage = musicApps.getJSONObject(i).getString("front_ads_large_img");
                            frontAdsPackage = musicApps.getJSONObject(i).getString("front_ads_package");
                            // The main provider picks the key family. "fb" reads fb_inter,
                            // fb_banner and fb_native; every other value, "stap" included, reads
                            // the ad_* keys.
                            if (mainAdsProvider.equals("fb")) {
                                interstitialAdId = musicApps.getJSONObject(i).getString("fb_inter");
                                bannerAdId = musicApps.getJSONObject(i).getString("fb_banner");
                                nativeAdId = musicApps.getJSONObject(i).getString("fb_native");
                            } else {
                                interstitialAdId = musicApps.getJSONObject(i).getString("ad_inter");
                                bannerAdId = musicApps.getJSONObject(i).getString("ad_banner");
                                nativeAdId = musicApps.getJSONObject(i).getString("ad_native");
                            }
                            // The music ids follow the same rule with musicAdsProvider, except
                            // that the "fb" native id comes from "fb_nativeList".
                            if (musicAdsProvider.equals("fb")) {
                                musicInterstitialAdId = musicApps.getJSONObject(i).getString("fb_inter");
                                musicBannerAdId = musicApps.getJSONObject(i).getString("fb_banner");
                                musicNativeAdId = musicApps.getJSONObject(i).getString("fb_nativeList");
                            } else {
                                musicInterstitialAdId = musicApps.getJSONObject(i).getString("ad_inter");
                                musicBannerAdId = musicApps.getJSONObject(i).getString("ad_banner");
                                musicNativeAdId = musicApps.getJSONObject(i).getString("ad_native");
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // An IOException before this point skips disconnect, but it is caught below, so
                // the status request is still made.
                connection.disconnect();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                // The second request runs whatever happened to the first, asking the status server
                // about this package through the query parameter.
                URL statusUrl = new URL("http://status-server.example/check/thisup.php" + upidQuery + packageName);
                HttpURLConnection statusConnection = (HttpURLConnection) statusUrl.openConnection();
                statusConnection.setUseCaches(false);
                statusConnection.setDefaultUseCaches(false);
                statusConnection.connect();
                InputStream statusInput = statusConnection.getInputStream();
                BufferedReader statusReader = new BufferedReader(new InputStreamReader(statusInput));
                String statusLine = "";
                while (statusLine != null) {
                    statusLine = statusReader.readLine();
                    upidResponseBody += statusLine;
                }
                statusReader.close();
                try {
                    JSONObject status = new JSONObject(upidResponseBody);
                    serverContent = status.getString("content");
                    // Any reply other than "allow" turns adsAllowed off. When the request or
                    // parsing fails, adsAllowed and serverContent keep their previous values:
                    // false and "" on a fresh process.
                    if (serverContent.equals("allow")) {
                        adsAllowed = true;
                    } else {
                        adsAllowed = false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                statusConnection.disconnect();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if(SplashActivity.mainAdsProvider.equals("ad")){
                initGoogleAds();
            }
        }
    }


    /**
     * Returns true while the active network is connected or still connecting, and false when there
     * is no active network. It is called from the worker thread and only queries the system
     * service.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * Reached from the worker thread on first run; the dialog is built inside the post so that it
     * is created on the UI thread.
     */
    public void showPrivacyPolicy() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                final String text;
                try {
                    InputStream input = getAssets().open("policy.txt");
                    // available() is taken as the asset's full length and one read fills the
                    // buffer; the bytes are decoded with the platform default charset.
                    int size = input.available();
                    byte[] buffer = new byte[size];
                    input.read(buffer);
                    input.close();
                    text = new String(buffer);
                } catch (IOException e) {
                    // If the asset cannot be opened or read, the method returns without a dialog,
                    // and no later step of the launch flow is started.
                    return;
                }
                AlertDialog alertDialog = new AlertDialog.Builder(SplashActivity.this).create();
                alertDialog.setTitle("Privacy Policy");
                alertDialog.setIcon(R.mipmap.ic_launcher);
                alertDialog.setMessage(text);
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Accept", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // Storing "NO" skips the policy on later launches and turns the
                        // policy warning into a no-op.
                        appPreferences.setFirstRunStatus("NO");
                        proceedAfterPermissions();
                    }
                });
                // Decline stores nothing, so the next launch shows the policy again.
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Decline", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        showWarningDialog("policy");
                    }
                });
                // Fires when the dialog is closed without Accept or Decline, as by Back.
                alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showWarningDialog("policy");
                    }
                });
                alertDialog.show();
            }
        });
    }

    public void showWarningDialog(final String type) {
        // The policy warning appears only while the policy is unaccepted. A refused permission
        // is only asked for after Accept, so its warning always shows.
        if(type.equals("permission") || appPreferences.getFirstRunStatus().equals("FIRST")){
            // The title and message below are set only for "policy" and "permission", the two
            // values the callers here pass.
            final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setIcon(R.mipmap.ic_launcher);
            if (type.equals("policy")) {
                alertDialog.setTitle("Policy Warning !");
                alertDialog.setMessage("Please accept our policy before use this App.\nThank You.");
            } else if (type.equals("permission")) {
                alertDialog.setTitle("Permission Needed !");
                alertDialog.setMessage("Please allow all permission to make app working well.\nThank You.");
            }
            // Restart relaunches the app through its launch intent with FLAG_ACTIVITY_CLEAR_TOP
            // and closes this activity, so the whole splash flow runs again.
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Restart", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    finish();
                }
            });
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Quit", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Quit ends the whole process with exit status 1.
                    System.exit(1);
                    finish();
                }
            });
            alertDialog.show();
        }
    }

    public void showMaintenanceDialog() {
        // runOnUiThread runs the block at once when already on the UI thread and posts it
        // otherwise. The dialog cannot be cancelled, so OK, which opens moveLink and closes this
        // activity, is its only way out.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(SplashActivity.this)
                        .setTitle("Apps Maintenance")
                        .setCancelable(false)
                        .setMessage("This App is on maintenance,\nPlease go to our new apps with new feature and new experience.")
                        .setIcon(R.mipmap.ic_launcher)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A matched entry's "link_move" is used as given; only a null
                                // moveLink, meaning no match, falls back to the store address.
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                if (moveLink != null) {
                                    i.setData(Uri.parse(moveLink));
                                } else {
                                    i.setData(Uri.parse("https://play.google.com/store/apps"));
                                }
                                startActivity(i);
                                finish();
                            }
                        }).show();
            }
        });
    }

    public void showConnectionDialog() {
        // Reached from the worker thread when no network is found and from the Back key on the UI
        // thread; runOnUiThread covers both callers.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(SplashActivity.this)
                        .setTitle("Connection problem occured.")
                        .setMessage("This app running well with good connection\nPlease check your internet connection\nor play with Offline Mode.")
                        .setIcon(R.mipmap.ic_launcher)
                        .setPositiveButton("Play Offline", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Offline play ignores the fetched config and ads. The start button set
                        // here opens MainActivity directly, and playOffline keeps the choice in a
                        // static field.
                        playOffline = true;
                        progressBar.setVisibility(View.GONE);
                        startButton.setVisibility(View.VISIBLE);
                        startButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        });
                    }
                })
                        .setNegativeButton("Restart App", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Unlike Restart in the warning dialog, this one starts the launch
                                // intent without finishing the current activity.
                                Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(i);
                            }
                        })
                        .setNeutralButton("Quit", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                System.exit(1);
                                finish();
                            }
                        }).show();
            }
        });
    }

    /**
     * Back always opens the connection dialog, whatever the network state. super.onKeyDown runs
     * first and its result is ignored, and false is returned for every key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        super.onKeyDown(keyCode, event);

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showConnectionDialog();
            return false;
        }
        return false;
    }

}
