// Stand-in for the ad service, which is not rebuilt: the content ad is a plain placeholder.
package com.cydevia.lagujudika;

import android.app.Activity;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

final class AdManager {
    private AdManager() {
    }

    /**
     * Shows the placeholder in the ad layout, once.
     */
    static void showContentAd(Activity activity, LinearLayout adLayout) {
        // Adds only to an empty layout, so repeat calls leave a single placeholder; a null layout
        // is skipped.
        if (adLayout != null && adLayout.getChildCount() == 0) {
            TextView ad = new TextView(activity);
            ad.setText(R.string.ad_placeholder);
            ad.setGravity(Gravity.CENTER);
            adLayout.addView(ad, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * A placeholder has nothing to reload.
     */
    static void resetAds() {
    }
}
