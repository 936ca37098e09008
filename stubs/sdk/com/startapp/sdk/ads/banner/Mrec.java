// Plain stand-in for StartApp's SDK, which is not served: a banner view that never fills and
// stays empty.
package com.startapp.sdk.ads.banner;

import android.content.Context;
import android.view.View;

public class Mrec extends View {
    public Mrec(Context context) {
        super(context);
    }
}
