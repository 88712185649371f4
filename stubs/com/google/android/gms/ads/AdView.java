// Stand-in for the ad service's banner view: an empty view, since no ad network is reached here.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A plain View in this stub, unlike the library's AdView, which is a ViewGroup.
 */
public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** A load never completes here, so the banner stays empty. */
    public void loadAd(AdRequest request) {
    }
}
