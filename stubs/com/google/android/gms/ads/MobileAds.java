// Stand-in for the ad service's MobileAds: no ad network is reached here.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    /**
     * Does nothing here, unlike the library, which starts the ads SDK.
     */
    public static void initialize(Context context, String applicationId) {
    }
}
