// Plain stand-in for Google's native ad templates, which are not served: a style with no
// settings, made by its Builder.
package com.google.android.ads.nativetemplates;

public class NativeTemplateStyle {
    public static class Builder {
        public NativeTemplateStyle build() {
            return new NativeTemplateStyle();
        }
    }
}
