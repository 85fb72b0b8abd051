/*
 * Sends one signed JSON request as soon as it is constructed and turns the reply into a
 * VolleyCallBack call. If a network is available, the body is built through getRequestParam and
 * handed to VolleyDataRequester, with this object as both the response listener and the error
 * listener. A reply with status "200" is parsed by customParse, or by Gson into responseClass when
 * that returns null, and then passed to onSuccess. Every other path that reaches the callback
 * calls onError.
 */
package com.almevel.qdlcsns.connect.volley;

import android.util.Log;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.almevel.qdlcsns.MainApplication;
import com.almevel.qdlcsns.util.Config;
import com.almevel.qdlcsns.util.MiscUtils;
import com.almevel.qdlcsns.util.NetConstant;
import com.almevel.qdlcsns.util.StringUtil;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpsJsonRequest<T> extends BaseRequest implements VolleyDataRequester.JsonResponseListener,
        VolleyDataRequester.ResponseErrorListener {

    private String url;
    private Map<String, String> requestParam;
    private Class<T> responseClass;
    private VolleyCallBack httpCallBack;
    private boolean needToken;

    public HttpsJsonRequest(String url, Map<String, String> requestParam, Class<T> responseClass, VolleyCallBack httpCallBack, boolean needToken) {
        init(url, requestParam, responseClass, httpCallBack, needToken);

    }


    private void init(String url, Map<String, String> requestParam, Class<T> responseClass, VolleyCallBack httpCallBack, boolean needToken) {
        this.responseClass = responseClass;
        this.httpCallBack = httpCallBack;
        this.requestParam = requestParam;
        this.needToken = needToken;
        this.url = url;


        // Without a network the request is never sent: the user sees a toast and the callback gets
        // onError at once.
        if (MiscUtils.isNetwork()) {
            initRequest();
        } else {

            Toast.makeText(MainApplication.getInstance(), "请检查网络是否连接正常", Toast.LENGTH_SHORT).show();
            if (httpCallBack != null) {
                httpCallBack.onError();     //无网络时回调错误
            }
        }
    }

    private void initRequest() {
        getRequest(url, requestParam);
    }

    private void getRequest(String url, Map<String, String> requestParam) {
        try {
            // A null map becomes an empty TreeMap, so the request still carries the signed default
            // fields.
            if (requestParam == null) {
                requestParam = new TreeMap<>();
            }

            Gson gson = new Gson();
            // This JSON holds only the caller's unsigned parameters and is used just for the debug
            // log.
            JSONObject jsonObject = new JSONObject(gson.toJson(requestParam));
            Log.d("HttpsJsonRequest", "[" + url + "]" + jsonObject.toString());

            TreeMap<String, String> map = getRequestParam(requestParam);
            // The body is the signed map converted to JSON through Gson. The URL is
            // Config.BASE_URL with url appended directly.
            VolleyDataRequester.withDefaultHttps(MainApplication.getInstance()).setUrl(Config.BASE_URL + url)// 设置url
                    .setBody(new JSONObject(gson.toJson(map)))// 设置请求内容
                    .setJsonResponseListener(this) // 设置监听器
                    .setResponseErrorListener(this)// 设置出错时的监听器
                    .requestJson();

        } catch (JSONException e) {
            // A JSONException ends here without calling the callback, so the caller hears nothing
            // for this request.
            e.printStackTrace();
        }
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        if (volleyError != null) {
            if (!StringUtil.isEmpty(volleyError.toString())) {
                Log.e("HttpsJsonRequest", "[" + url + "]" + volleyError.toString());
            }
        }
        if (httpCallBack != null) {
            httpCallBack.onError();
        }
    }

    @Override
    public void onResponse(JSONObject jsonObject) {
        if (!StringUtil.isEmpty(jsonObject.toString())) {
            Log.d("HttpsJsonRequest", "[" + url + "]" + jsonObject);
            try {

                // With no responseClass or no callback, a reply is logged but nothing is reported.
                if (responseClass != null) {
                    if (httpCallBack == null) return;
                    String status = jsonObject.optString("status");
                    // Only an exact "200" counts as success. A missing status reads as an empty
                    // string, and that goes to onError.
                    if (status.equals(NetConstant.CORRECT_STATUS)) {

                        Object o = customParse(jsonObject);

                        // A non-null result from an overriding customParse skips Gson entirely.
                        if (o == null) {
                            Gson gson = new Gson();
                            o = gson.fromJson(jsonObject.toString(), responseClass);
                        }
                        if (o != null) {
                            httpCallBack.onSuccess(jsonObject, o);
                        }
                    } else {
                        httpCallBack.onError();
                    }
                }
            } catch (Exception e) {
                // Any exception thrown while parsing, or from inside onSuccess itself, is reported
                // as onError.
                e.printStackTrace();
                if (httpCallBack != null) {
                    httpCallBack.onError();
                }
            }
        } else {
            if (httpCallBack != null) {
                httpCallBack.onError();
            }
        }
    }

    /**
     * 数据解析， NULL = 不适用自定义方式
     */
    @Override
    protected Object customParse(JSONObject jsonObject) throws JSONException {
        // Returning null makes onResponse fall back to Gson; subclasses override this to parse by
        // hand.
        return null;
    }
}
