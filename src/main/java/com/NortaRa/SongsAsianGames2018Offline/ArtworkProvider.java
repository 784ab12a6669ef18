package com.NortaRa.SongsAsianGames2018Offline;

import android.content.Context;

/**
 * The default artwork of a track that has none: the app itself, named by its label. Its title is
 * the fallback share text.
 */
public final class ArtworkProvider {

    private ArtworkProvider() {
    }

    /**
     * The string resource of the application's label.
     */
    public static int getAppNameRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The text of the string resource appNameRes that getAppNameRes returned.
     */
    public static String getAppName(Context context, int appNameRes) {
        return context.getString(appNameRes);
    }
}
