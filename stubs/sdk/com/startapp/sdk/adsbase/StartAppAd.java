// Plain stand-in for StartApp's SDK, which is not served: an ad never fills. loadAd reports
// onFailedToReceiveAd on the main looper, and showAd shows nothing.
package com.startapp.sdk.adsbase;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.startapp.sdk.adsbase.adlisteners.AdEventListener;

public class StartAppAd {
    /**
     * Only AUTOMATIC exists here; the SDK's AdMode also has other modes, such as FULLPAGE.
     */
    public enum AdMode { AUTOMATIC }

    public StartAppAd(Context context) {
    }

    public void loadAd(AdMode mode, final AdEventListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onFailedToReceiveAd(null);
            }
        });
    }

    public void showAd() {
    }
}
