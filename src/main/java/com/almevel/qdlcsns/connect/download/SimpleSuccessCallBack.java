/*
 * Argument-free success notice sent after SimpleDownloadCallBack.onSuccess.
 */
package com.almevel.qdlcsns.connect.download;

public interface SimpleSuccessCallBack {

    void onSuccess();
}
