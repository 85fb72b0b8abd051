/*
 * Builds the common signed parameters for every request: fixed app fields and the caller's entries
 * are merged into one sorted map, hashed with the secret, and the sign is added last. Subclasses
 * supply customParse.
 */
package com.almevel.qdlcsns.connect.volley;

import com.almevel.qdlcsns.util.Config;
import com.almevel.qdlcsns.util.MD5Utils;

import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

//请求基类：生成带签名的公共请求参数，数据解析由子类实现
public abstract class BaseRequest {

    protected TreeMap<String, String> getRequestParam(Map<String, String> param) {

        TreeMap<String, String> baseMap = new TreeMap<>(new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return o1.compareTo(o2);
            }
        });

        baseMap.put("appId", Config.APP_ID);
        baseMap.put("messageFormat", "json");
        baseMap.put("v", "1.0");

        if (param != null) {
            // Caller entries go in after the defaults, so a caller key such as v replaces the
            // default value, and that value is what gets signed.
            baseMap.putAll(param);
        }
        StringBuffer buffer = new StringBuffer();

        // 按键名排序拼接 key+value，前置密钥后做 MD5 签名
        for (String key : baseMap.keySet()) {
            // Keys come out in ascending order. For example, {a=1} gives a1, then appId with its
            // value, then messageFormatjson and v1.0. The sign is added only after this loop, so
            // it is never part of the hashed text.
            buffer.append(key).append(baseMap.get(key));
        }

        String string = Config.APP_SECRET + buffer.toString();
        String sign = MD5Utils.getMD5(string).toUpperCase();

        baseMap.put("sign" ,sign);
        return baseMap;
    }

    abstract protected Object customParse(JSONObject response) throws JSONException;
}
