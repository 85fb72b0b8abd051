/*
 * Reports a request's outcome: the raw JSON plus the parsed object, or an error.
 */
package com.almevel.qdlcsns.connect.volley;

import org.json.JSONObject;

public interface VolleyCallBack {

    <T> void onSuccess(JSONObject jsonObject, T response);

    void onError();

}
