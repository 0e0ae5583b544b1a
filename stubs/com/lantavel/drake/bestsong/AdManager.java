// Stand-in for the ad manager: ads are not rebuilt here, so no ad is ever loaded or shown.
package com.lantavel.drake.bestsong;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The screens' ad calls, answered without ads: the ad strip stays empty and takes no room.
 */
public final class AdManager {
    private AdManager() {
    }

    /** Would load an ad into adLayout; here it hides the empty strip. */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        adLayout.setVisibility(View.GONE);
    }

    /** Would drop the loaded ads so the next load fetches new ones; there are none to drop. */
    public static void reset() {
    }
}
