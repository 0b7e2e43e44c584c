/*
 * Keeps the application context and instance in static fields when the process starts, then runs
 * AppInitializer with the application context.
 */
package com.britetro.cobratv;

import android.app.Application;
import android.content.Context;

import com.startup.AppInitializer;

public class MyApp extends Application {
    private static Context appContext;
    private static MyApp instance;

    public void setContext(Context context) {
        appContext = context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        setContext(getApplicationContext());
        AppInitializer.init(getApplicationContext());
    }

}
