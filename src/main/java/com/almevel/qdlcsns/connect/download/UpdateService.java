/*
 * Started service that downloads an APK and tracks it in a notification. lunch starts it with a
 * display name and a URL. Each onStart makes a new SimpleDownload, sets up FileDownloader and
 * calls addTask. addTask posts a notification, stores a DownLoadItem in downloadMap under the URL,
 * and starts the download. The callbacks look up that item by URL to update the same notification:
 * progress at most every 2 s, a failure text, or, on success and only if the APK's signatures
 * match the installed app's, an install intent that is attached to the notification and launched.
 */
package com.almevel.qdlcsns.connect.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.liulishuo.filedownloader.FileDownloader;
import com.almevel.qdlcsns.MainActivity;
import com.almevel.qdlcsns.R;
import com.almevel.qdlcsns.util.Config;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class UpdateService extends Service {

    private static final String APK_NAME = "apk_name";
    private static final String APK_PATH = "apk_path";
    /**
     * Keyed by download URL; SimpleDownload hands the same URL back in every callback, which is
     * how each callback finds its notification.
     */
    private Map<String, DownLoadItem> downloadMap = new HashMap<>();

    // 下载apk更新任务
    private PendingIntent updatePendingIntent = null;
    private NotificationManager updateNotificationManager = null;
    /**
     * Next notification id; it goes up once per task, so each download has its own notification.
     */
    private int index = 0;
    private SimpleDownload downloader;
    /**
     * Time of the last progress update, shared by all tasks; it limits updates to about one every
     * two seconds.
     */
    private long currentTime = 0;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    /**
     * name is used as the notification title and the file name prefix, and url is both the
     * download source and the downloadMap key.
     */
    public static void lunch(Context context, String name, String url) {
        //创建启动服务的Intent
        Intent updateIntent = new Intent();
        updateIntent.setClass(context, UpdateService.class);
        updateIntent.putExtra(UpdateService.APK_NAME, name);
        updateIntent.putExtra(UpdateService.APK_PATH, url);
        context.startService(updateIntent);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        if (intent != null) {
            // A new SimpleDownload replaces the field on each start; a download already running
            // keeps reporting through its own instance, whose listener still refers to it.
            downloader = new SimpleDownload();
            // FileDownloader is set up before addTask, because SimpleDownload uses
            // FileDownloader.getImpl().
            FileDownloader.setup(this);
            // 获取系统的通知管理器
            updateNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            String apkName = intent.getStringExtra(APK_NAME);
            String apkPath = intent.getStringExtra(APK_PATH);
            addTask(apkPath, apkName);
        }
    }

    public class DownLoadItem {
        private int taskId;
        private RemoteViews remoteView;
        private Notification notification;

        public DownLoadItem(int taskId, RemoteViews remoteView, Notification notification) {
            this.taskId = taskId;
            this.remoteView = remoteView;
            this.notification = notification;
        }

        public int getTaskId() {
            return taskId;
        }

        public RemoteViews getRemoteView() {
            return remoteView;
        }

        public Notification getNotification() {
            return notification;
        }
    }

    public void addTask(String url, String name) {
        // A URL already in downloadMap is ignored, so starting the same URL again while it
        // downloads or after it finished does not add a second task. A failed URL is removed, so
        // it can be started again.
        if (!downloadMap.containsKey(url)) {
            addItem(url, name);
            // Four characters of a random UUID are added to the name, for example name + "3f9a" +
            // ".apk", so each attempt writes a new file instead of reusing an earlier one.
            String fileName = name + getUUID().substring(0, 4) + ".apk";
            Log.i("aaa", "fileName-->" + fileName);
            downloader.downloadFile(fileName, url, Config.DOWNLOAD_PATH, new SimpleDownloadCallBack() {
                @Override
                public void onFailure(String url, String path) {
                    Toast.makeText(UpdateService.this, "下载错误，请重新下载", Toast.LENGTH_SHORT).show();
                    // The url here is the one SimpleDownload sends back, which is the same key
                    // that addItem stored.
                    DownLoadItem downloadItem = downloadMap.get(url);
                    downloadItem.getRemoteView().setTextViewText(R.id.down_tx,
                            "下载失败");
                    updateNotificationManager.notify(
                            downloadItem.getTaskId(),
                            downloadItem.getNotification());
                    // Removing the entry lets the same URL be started again.
                    downloadMap.remove(url);
                }

                @Override
                public void onSuccess(String url, String path) {
                    File file = new File(path);
                    // An APK whose signatures differ from the installed app's is deleted and
                    // reported through the failure path, which updates the notification and
                    // removes the map entry.
                    if (!hasSameSignature(path)) {
                        file.delete();
                        onFailure(url, path);
                        return;
                    }
                    Toast.makeText(UpdateService.this, "下载完成啦~", Toast.LENGTH_SHORT).show();
                    DownLoadItem downloadItem = downloadMap.get(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                        Uri contentUri = FileProvider.getUriForFile(
                                UpdateService.this,
                                "com.almevel.qdlcsns.uploadFileProvider",
                                file);
                        intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
                    } else {
                        intent.setDataAndType(Uri.fromFile(file),
                                "application/vnd.android.package-archive");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    // The bar is filled, then hidden, and the text changes to the install prompt.
                    downloadItem.getRemoteView().setProgressBar(R.id.pb, 100, 100, false);
                    downloadItem.getRemoteView().setViewVisibility(R.id.pb, View.GONE);
                    downloadItem.getRemoteView().setTextViewText(R.id.down_tx,
                            "下载完成点击安装");

                    // From now on, tapping the notification opens the installer instead of
                    // MainActivity.
                    updatePendingIntent = PendingIntent.getActivity(UpdateService.this, 0, intent, 0);
                    downloadItem.getNotification().contentIntent = updatePendingIntent;
                    updateNotificationManager.notify(downloadItem.getTaskId(),
                            downloadItem.getNotification());
                    // The installer is also launched directly, so the user does not have to tap
                    // the notification.
                    startActivity(intent);
                }

                @Override
                public void onLoading(String url, String path, long soFarBytes, long totalBytes) {
                    // currentTime starts at 0, so the first progress event always updates the
                    // notification.
                    if (System.currentTimeMillis() - currentTime > 2000) {
                        currentTime = System.currentTimeMillis();
                        DownLoadItem downloadItem = downloadMap.get(url);
                        // Multiplying by 100L first keeps the product a long; for example,
                        // 3,500,000 of 7,000,000 bytes gives 50.
                        int downloadPercent = (int) (100L * soFarBytes / totalBytes);
                        downloadItem.getRemoteView().setProgressBar(R.id.pb, 100,
                                downloadPercent, false);
                        downloadItem.getRemoteView().setTextViewText(R.id.down_tx,
                                "已下载" + downloadPercent + "%");
                        updateNotificationManager.notify(
                                downloadItem.getTaskId(),
                                downloadItem.getNotification());
                    }

                }
            }, null);
        }

    }

    private void addItem(String url, String name) {
        Toast.makeText(this, name + "正在下载中,完成后提示安装", Toast.LENGTH_SHORT).show();
        RemoteViews remoteView = new RemoteViews(getPackageName(),
                R.layout.view_notification_download);

        // 实例化一个通知，指定图标、概要、时间
        Notification updateNotification = new Notification();
        updateNotification.icon = R.mipmap.ic_launcher;
        updateNotification.tickerText = "正在下载" + name;
        updateNotification.when = System.currentTimeMillis();

        remoteView.setTextViewText(R.id.name,
                name);
        remoteView.setImageViewResource(R.id.icon, R.mipmap.ic_launcher);

        // 点击通知时打开MainActivity
        Intent updateIntent = new Intent(this, MainActivity.class);
        // While the download runs, tapping the notification brings MainActivity forward and clears
        // any activities above it.
        updateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent updatePendingIntent = PendingIntent.getActivity(this, 0,
                updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        updateNotification.contentView = remoteView;

        updateNotification.contentIntent = updatePendingIntent;

        // The notification is posted with the current index before the increment, so the
        // DownLoadItem and the notification share the same id.
        updateNotificationManager.notify(index, updateNotification);
        DownLoadItem downloadItem = new DownLoadItem(index, remoteView, updateNotification);
        downloadMap.put(url, downloadItem);
        index++;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.stopSelf();
    }

    private String getUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * Reads the signatures of the downloaded archive and of the installed package. Both are
     * compared as sets, so their order does not matter. A missing or empty signature list on
     * either side, or a package that is not found, gives false.
     */
    private boolean hasSameSignature(String apkPath) {
        PackageManager pm = getPackageManager();
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0) {
            return false;
        }
        try {
            PackageInfo installedInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (installedInfo.signatures == null || installedInfo.signatures.length == 0) {
                return false;
            }
            Set<Signature> installed = new HashSet<>(Arrays.asList(installedInfo.signatures));
            Set<Signature> archive = new HashSet<>(Arrays.asList(archiveInfo.signatures));
            // The sets are equal only when both sides hold exactly the same certificates.
            return installed.equals(archive);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
