/*
 * Bridges FileDownloader listener events to mHandler, so SimpleDownloadCallBack methods run on the
 * looper of the thread that created the instance, not on the downloader's threads. If a file
 * already exists at the target path, success is reported straight away and nothing is downloaded.
 */
package com.almevel.qdlcsns.connect.download;

import android.os.Handler;
import android.os.Message;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadSampleListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;

/**
 * Downloads one file with FileDownloader and reports progress and results to a
 * SimpleDownloadCallBack through mHandler. One instance tracks one download, because a second
 * downloadFile call replaces the url, path and callbacks the handler reports.
 */
public class SimpleDownload {

    /**
     * These four fields are set on each downloadFile call and read later by mHandler when it
     * reports back.
     */
    private String fileUrl;
    private String filePath;
    private SimpleDownloadCallBack mCallBack;
    private SimpleSuccessCallBack mSuccessCallBack;

    /**
     * Message codes in msg.what that tell mHandler which callback to run.
     */
    private static final int HANDLER_DOWNLOAD_SUCCESS = 0;
    private static final int HANDLER_DOWNLOAD_FAILURE = 1;
    private static final int HANDLER_DOWNLOAD_LOADING = 2;

    public void downloadFile(String downLoadName, String downUrl, String downPath,
                             SimpleDownloadCallBack callBack, SimpleSuccessCallBack successCallBack) {
        this.fileUrl = downUrl;
        // The path is joined without a separator, so downPath must end with one; for example
        // "/sdcard/dl/" plus "app3f9a.apk".
        this.filePath = downPath + downLoadName;
        this.mCallBack = callBack;
        this.mSuccessCallBack = successCallBack;
        File file = new File(filePath);
        // An existing file counts as a finished download; its size and content are not checked.
        if (file.exists()) {
            // Even this shortcut reports through the handler, so success always arrives
            // asynchronously.
            Message msg = Message.obtain();
            msg.what = HANDLER_DOWNLOAD_SUCCESS;
            mHandler.sendMessage(msg);
        } else {
            FileDownloader.getImpl().create(downUrl)
                    .setPath(filePath)
                    .setListener(new FileDownloadSampleListener() {

                        @Override
                        protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                            super.progress(task, soFarBytes, totalBytes);
                            // The listener's int byte counts are widened to long for the callback.
                            SimpleDownloadItem item = new SimpleDownloadItem(soFarBytes, totalBytes);
                            Message msg = Message.obtain();
                            msg.what = HANDLER_DOWNLOAD_LOADING;
                            msg.obj = item;
                            mHandler.sendMessage(msg);
                        }

                        @Override
                        protected void completed(BaseDownloadTask task) {
                            super.completed(task);
                            Message msg = Message.obtain();
                            msg.what = HANDLER_DOWNLOAD_SUCCESS;
                            mHandler.sendMessage(msg);
                        }

                        @Override
                        protected void error(BaseDownloadTask task, Throwable e) {
                            super.error(task, e);
                            Message msg = Message.obtain();
                            msg.what = HANDLER_DOWNLOAD_FAILURE;
                            mHandler.sendMessage(msg);
                        }
                    }).start();
        }
    }

    /**
     * Created in a field initializer, so it binds to the looper of the thread constructing
     * SimpleDownload; UpdateService builds it in onStart on the main thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case HANDLER_DOWNLOAD_SUCCESS:
                    // Either callback may be null and is then skipped.
                    if (mCallBack != null) {
                        mCallBack.onSuccess(fileUrl, filePath);
                    }
                    if (mSuccessCallBack != null) {
                        mSuccessCallBack.onSuccess();
                    }
                    break;
                // Failure reaches only mCallBack, because SimpleSuccessCallBack has no failure
                // method.
                case HANDLER_DOWNLOAD_FAILURE:
                    if (mCallBack != null) {
                        mCallBack.onFailure(fileUrl, filePath);
                    }
                    break;
                case HANDLER_DOWNLOAD_LOADING:
                    // Only LOADING messages carry a SimpleDownloadItem in msg.obj.
                    SimpleDownloadItem item = (SimpleDownloadItem) msg.obj;
                    if (mCallBack != null) {
                        mCallBack.onLoading(fileUrl, filePath, item.soFarBytes, item.totalBytes);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Carries one progress sample from the listener thread to the handler.
     */
    private class SimpleDownloadItem {
        private long soFarBytes;
        private long totalBytes;

        public SimpleDownloadItem(long soFarBytes, long totalBytes) {
            this.soFarBytes = soFarBytes;
            this.totalBytes = totalBytes;
        }
    }
}
