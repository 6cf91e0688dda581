/*
 * Saves the application context in a static field during onCreate so that static helpers can reach
 * system services.
 */
package com.peltevex.SholawatSyaikhonaMp3Offline262;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the classes that have none of their own (NetworkChecker,
 * AudioCacheMap).
 */
public class MainApplication extends Application {
    /**
     * Null until onCreate has run.
     */
    private static Context context;

    static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }
}
