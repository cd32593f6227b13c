package com.dalrinor.topnokiaringtone;

import android.app.Activity;
import android.widget.LinearLayout;

/** Stand-in for the ad service, which can't be had here: it shows no ad. */
final class AdManager {
    static void loadContentAd(Activity activity, LinearLayout container) {
    }

    static void refresh() {
    }
}
