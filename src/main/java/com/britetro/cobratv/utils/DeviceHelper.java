/*
 * Holds no state: the constructor takes a Context and keeps nothing from it.
 */
package com.britetro.cobratv.utils;

import android.content.Context;

/**
 * The device the session runs on; LoginActivity keeps one in AppPreferences and nothing reads it.
 */
public class DeviceHelper {
    public DeviceHelper(Context context) {
    }
}
