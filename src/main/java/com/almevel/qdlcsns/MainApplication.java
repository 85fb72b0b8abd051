/*
 * Keeps the running Application in a static field that onCreate fills, shared by every caller of
 * getInstance.
 */
package com.almevel.qdlcsns;

import android.app.Application;

/**
 * The app's Application. getInstance() gives the running instance to code that has no Context.
 */
public class MainApplication extends Application {

    private static MainApplication instance;

    public static MainApplication getInstance() {
        // Null until onCreate has run.
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
