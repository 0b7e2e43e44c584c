/*
 * Hands the given Context to the shared ApiClient instance, so its later requests have one to use.
 */
package com.startup;

import android.content.Context;

import com.britetro.cobratv.network.ApiClient;

/**
 * Sets up what the app needs from its context before any screen starts.
 */
public class AppInitializer {
    public static void init(Context context) {
        ApiClient.getInstance().init(context);
    }
}
