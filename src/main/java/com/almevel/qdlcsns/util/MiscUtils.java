/*
 * Reads the app's version name and code from PackageManager and checks connectivity, all through
 * the MainApplication instance. HttpsJsonRequest calls isNetwork before sending anything.
 */
package com.almevel.qdlcsns.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;

import com.almevel.qdlcsns.MainApplication;

public class MiscUtils {
    public static String getVersionName()
    {
        try
        {
//获取packagemanager的实例
            PackageManager packageManager = MainApplication.getInstance().getPackageManager();
//getPackageName()是应用的包名，flags为0
            PackageInfo packInfo = packageManager.getPackageInfo(MainApplication.getInstance().getPackageName(),0);
            return packInfo.versionName;

        } catch (PackageManager.NameNotFoundException e)
    {
        e.printStackTrace();
    }


        // Reached only when the package lookup throws NameNotFoundException, so callers must
        // handle null.
        return null;
    }

    public static int getVersionCode()
    {
        try
        {
//获取packagemanager的实例
            PackageManager packageManager = MainApplication.getInstance().getPackageManager();
//getPackageName()是应用的包名，flags为0
            PackageInfo packInfo = packageManager.getPackageInfo(MainApplication.getInstance().getPackageName(),0);
            return packInfo.versionCode;

        } catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        // 0 is returned only when the lookup throws NameNotFoundException.
        return 0;
    }

    /**
     * 检查网络情况
     *
     * @return true 网络正常 false 无网络
     */
    public static boolean isNetwork() {
        // 获取手机所有连接管理对象（包括 wi-Fi，net等连接的管理）
        ConnectivityManager connectivityManager = (ConnectivityManager) MainApplication.getInstance()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns false when the connectivity service or the active network is missing; otherwise
        // the active network's isAvailable decides.
        return (connectivityManager != null
                        && connectivityManager.getActiveNetworkInfo() != null) ? connectivityManager.getActiveNetworkInfo()
                        .isAvailable() : false;
    }
}
