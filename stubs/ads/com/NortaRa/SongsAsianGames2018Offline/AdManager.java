// Stand-in for the ad service: the app is offline, so no ad is loaded or shown and the content ad
// layout stays empty.
package com.NortaRa.SongsAsianGames2018Offline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * The ad service's stand-in. The screens call it as they would call the real one.
 */
public final class AdManager {

    private AdManager() {
    }

    /**
     * Would load a content ad into layout; the stand-in leaves the layout empty.
     */
    public static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    /**
     * Would refresh the ads on show; the stand-in has none.
     */
    public static void refresh() {
    }
}
