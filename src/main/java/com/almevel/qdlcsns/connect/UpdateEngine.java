/*
 * Asks the server's update endpoint about the current version code and hands the parsed
 * UpdateInfoVo to the caller's callback.
 */
package com.almevel.qdlcsns.connect;

import com.almevel.qdlcsns.bean.UpdateInfoVo;
import com.almevel.qdlcsns.connect.volley.HttpsJsonRequest;
import com.almevel.qdlcsns.connect.volley.VolleyCallBack;
import com.almevel.qdlcsns.util.MiscUtils;

import java.util.Map;
import java.util.TreeMap;

public class UpdateEngine {
    /**
     * 获取更新信息
     * @param callBack 回调
     */
    public static void getUpdateInfo(VolleyCallBack callBack) {
        // TreeMap keeps request parameters in key order.
        Map<String, String> map = new TreeMap<String, String>();
        map.put("version", String.valueOf(MiscUtils.getVersionCode()));
        // The request object is not kept; it is discarded right after construction.
        new HttpsJsonRequest<UpdateInfoVo>("Api/Index/updateVersion", map, UpdateInfoVo.class, callBack, false);
    }
}
