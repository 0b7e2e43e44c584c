package com.britetro.cobratv.utils;

import android.content.Context;

/**
 * The device the session runs on; LoginActivity keeps one in AppPreferences.
 */
public class DeviceHelper {
    private final Context context;

    public DeviceHelper(Context context) {
        this.context = context.getApplicationContext();
    }
}
