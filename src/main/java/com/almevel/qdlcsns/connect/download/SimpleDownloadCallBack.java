/*
 * Receives a download's result or progress, each tagged with its url and path.
 */
package com.almevel.qdlcsns.connect.download;

public interface SimpleDownloadCallBack {

    void onSuccess(String url, String path);

    void onFailure(String url, String path);

    void onLoading(String url, String path, long soFarBytes, long totalBytes);


}
