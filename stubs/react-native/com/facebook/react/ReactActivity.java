/*
 * Unlike React Native's class, this sets up no delegate and attaches no React root view.
 */
package com.facebook.react;

import android.app.Activity;

/**
 * Stand-in for React Native's ReactActivity: a plain Activity. React Native's runtime is native
 * code that cannot load on a JVM, and the JavaScript bundle is not in this repository, so nothing
 * renders the component named by getMainComponentName().
 */
public abstract class ReactActivity extends Activity {

    /**
     * The name of the main component registered from JavaScript.
     */
    protected String getMainComponentName() {
        return null;
    }
}
