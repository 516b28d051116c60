// Stand-in for the ads SDK's MobileAds (stubs/, see README): the app builds and runs without the
// real ad service; nothing is contacted.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationCode) {
    }
}
