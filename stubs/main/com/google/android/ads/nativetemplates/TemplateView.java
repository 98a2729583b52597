/*
 * Stand-in for Google Mobile Ads (see README): ad services are not rebuilt here, so there is no
 * ad to give.
 */
package com.google.android.ads.nativetemplates;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.ads.nativead.NativeAd;

/** The view a native ad is shown in; it stays empty. */
public class TemplateView extends FrameLayout {
    public TemplateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStyles(NativeTemplateStyle styles) {
    }

    /**
     * Ignores the ad. The real TemplateView fills its views from the ad, while this one stays
     * empty.
     */
    public void setNativeAd(NativeAd nativeAd) {
    }
}
