/*
 * Holds app-wide values fixed when the class loads: signing credentials, a base URL that a system
 * property can override, and paths under external storage.
 */
package com.almevel.qdlcsns.util;

import android.os.Environment;

public class Config {

    public static final String APP_ID = "YOUR_APP_ID";
    public static final String APP_SECRET = "YOUR_APP_SECRET";

    public static final String BASE_URL = System.getProperty("qdlcsns.base_url", "http://api.example/");
    public static final String BASE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/qxt/";
    public static final String DOWNLOAD_PATH = Config.BASE_PATH + "download/";
}
