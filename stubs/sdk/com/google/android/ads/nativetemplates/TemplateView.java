// Plain stand-in for Google's native ad templates, which are not served: an empty frame that
// keeps the native ad it is given and draws nothing of it.
package com.google.android.ads.nativetemplates;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

public class TemplateView extends FrameLayout {
    private UnifiedNativeAd nativeAd;

    public TemplateView(Context context) {
        super(context);
    }

    public TemplateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Ignores the style, where the library's TemplateView applies it to its views.
     */
    public void setStyles(NativeTemplateStyle styles) {
    }

    public void setNativeAd(UnifiedNativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }
}
