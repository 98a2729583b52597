/*
 * Stand-in for Google Mobile Ads (see README): ad services are not rebuilt here, so there is no
 * ad to give.
 */
package com.google.android.ads.nativetemplates;

public class NativeTemplateStyle {
    public static class Builder {
        /**
         * Returns an empty style, and this stub has none of the style setters of the real builder.
         */
        public NativeTemplateStyle build() {
            return new NativeTemplateStyle();
        }
    }
}
