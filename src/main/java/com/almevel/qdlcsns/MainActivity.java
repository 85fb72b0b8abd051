/*
 * Hosts the React Native screen and, once external storage write permission is held, checks the
 * server for a newer app version. onCreate asks for the permission, and the update check runs two
 * seconds later. It runs either straight from checkPermissions or from onPermissionsGranted after
 * EasyPermissions hands back the result of the system request. If the server reports a higher
 * version code, a dialog is shown whose update button starts UpdateService to download the
 * package. A denied permission means no update check in that run. MobclickAgent is also configured
 * here and told about each resume and pause.
 */
package com.almevel.qdlcsns;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.facebook.react.ReactActivity;
import com.almevel.qdlcsns.bean.UpdateInfo;
import com.almevel.qdlcsns.bean.UpdateInfoVo;
import com.almevel.qdlcsns.connect.UpdateEngine;
import com.almevel.qdlcsns.connect.download.UpdateDialog;
import com.almevel.qdlcsns.connect.download.UpdateService;
import com.almevel.qdlcsns.connect.volley.VolleyCallBack;
import com.almevel.qdlcsns.util.MiscUtils;
import com.almevel.qdlcsns.util.NetConstant;
import com.almevel.qdlcsns.util.easypermissions.EasyPermissions;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MainActivity extends ReactActivity implements EasyPermissions.PermissionCallbacks {

    /**
     * Returns the name of the main component registered from JavaScript.
     * This is used to schedule rendering of the component.
     */
    @Override
    protected String getMainComponentName() {
        return "qdlcsns";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The update check is started only from inside checkPermissions or from
        // onPermissionsGranted, so this call is what leads to it.
        checkPermissions();
        //应用退入后台1s内返回重新打开则不记录应用数据
        MobclickAgent.setSessionContinueMillis(1000);
        MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_DUM_NORMAL);
    }

    /**
     * 验证权限是否赋予
     */
    private void checkPermissions() {
        List<String> permission = new ArrayList<String>();
        // Only the write permission is checked, so the list never holds more than one entry;
        // request code 0 is not inspected later because onPermissionsGranted ignores requestCode.
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            EasyPermissions.requestPermissions(this, "本应用需要以下权限", 0, permission.toArray(new String[permission.size()]));
        } else {
            // A Handler built with no looper uses the current thread's looper, here the main
            // thread, so checkUpdate and the dialog it may show run on the UI thread after 2000
            // ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkUpdate();
                }
            }, 2000);

        }
    }

    /**
     * 检查版本更新
     */
    private void checkUpdate() {
        UpdateEngine.getUpdateInfo(new VolleyCallBack() {

            @Override
            public <T> void onSuccess(JSONObject response, T responseEntity) {
                // The entity arrives as an UpdateInfoVo because UpdateEngine passes
                // UpdateInfoVo.class to the request.
                UpdateInfoVo mUpdateInfoVo = (UpdateInfoVo) responseEntity;
                // Any other status, an empty data list or onError simply shows nothing.
                if (mUpdateInfoVo.getStatus().equals(NetConstant.CORRECT_STATUS)) {
                    List<UpdateInfo> mData = mUpdateInfoVo.getData();
                    if (mData != null && mData.size() > 0) {
                        // Only the first entry of the server's list is used.
                        UpdateInfo mUpdateInfo = mData.get(0);
                        String mVersion = mUpdateInfo.getVersion();
                        int mLocaVersion = MiscUtils.getVersionCode();
                        // The server version must be a decimal integer string; with local code 5,
                        // "6" shows the dialog while "5" or "4" shows nothing.
                        if (mLocaVersion < Integer.parseInt(mVersion)) {
                            // Only an isforce value of exactly "1" makes the update forced;
                            // anything else gives an optional dialog.
                            showUpdateDialog(MainActivity.this,
                                    mUpdateInfo.getDesc(),
                                    mUpdateInfo.getUrl(),
                                    mUpdateInfo.getIsforce().equals("1"), mUpdateInfo.getVername());

                        }
                    }
                }

            }

            @Override
            public void onError() {

            }
        });
    }

    /**
     * 更新dialog
     */
    public static UpdateDialog showUpdateDialog(final Context mContext, String content, final String url, boolean isForce, String version) {
        // builder() must run before the setters, because it creates the views and the Dialog they
        // write to.
        final UpdateDialog mUpdateDialog = new UpdateDialog(mContext).builder();
        // A forced dialog cannot be closed with the back key, and each slash in the description
        // becomes a line break.
        mUpdateDialog.setCancelable(!isForce).setMSG(conversionUpdateInfo(content)).setTitle("新版本:" + version);
        // In the forced case only the positive button is set, so the dialog shows a single update
        // button and nothing else to close it.
        if (isForce) {
            mUpdateDialog.setPositiveButton("更新", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mUpdateDialog.dismiss();
                    DownLoadNewVersion(mContext, url);
                }
            });
        } else {
            mUpdateDialog.setPositiveButton("更新", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mUpdateDialog.dismiss();
                    DownLoadNewVersion(mContext, url);
                }
            }).setNegativeButton("取消", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mUpdateDialog.dismiss();
                }
            });
        }
        mUpdateDialog.show();
        return mUpdateDialog;
    }

    private static void DownLoadNewVersion(Context mContext, String url) {
        // The fixed name becomes the APK file name prefix and the notification title in
        // UpdateService.
        UpdateService.lunch(mContext, "全学通", url);
    }

    /**
     * 将/转成换行显示
     */
    public static String conversionUpdateInfo(String updateInfo) {
        // replaceAll takes a regex, but "/" has no special meaning there, so every slash is
        // replaced; for example "fix a/add b" becomes two lines.
        updateInfo = updateInfo.replaceAll("/", "\n");
        return updateInfo;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions then calls back onPermissionsGranted or onPermissionsDenied on this
        // activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                checkUpdate();
            }
        }, 2000);
    }

    /**
     * No update check is scheduled here, so a user who refuses the permission is never offered an
     * update.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPause so MobclickAgent can time sessions, using the 1000 ms continuation
        // window set in onCreate.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
