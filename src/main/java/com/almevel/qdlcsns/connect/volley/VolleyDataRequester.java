/*
 * Builds one POST with a JSON body per requester. withDefaultHttps makes sure the shared Volley
 * queue exists and returns a fresh requester, the setters fill the URL, the body and the two
 * listeners in any order, and requestJson queues the request. All requesters share that one queue,
 * so withDefaultHttps must have run once before any requestJson, or the queue is still null.
 * Volley then delivers either the parsed answer or the error to the matching listener, and a
 * listener left null drops it.
 */
package com.almevel.qdlcsns.connect.volley;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;

/**
 * Sends a JSON body by POST through one Volley request queue and hands the answer or the error to
 * the listeners, on the main thread.
 */
public class VolleyDataRequester {

    /**
     * Built once from the application Context, so the queue holds no Activity, and nothing shown
     * ever clears it.
     */
    private static RequestQueue requestQueue;

    private String url;
    private JSONObject body;
    private JsonResponseListener jsonResponseListener;
    private ResponseErrorListener responseErrorListener;

    public interface JsonResponseListener {
        void onResponse(JSONObject jsonObject);
    }

    public interface ResponseErrorListener {
        void onErrorResponse(VolleyError volleyError);
    }

    /**
     * A requester on Volley's default stack, which serves http and https with the system's
     * certificates.
     */
    public static synchronized VolleyDataRequester withDefaultHttps(Context context) {
        // The method is synchronized, so two threads racing through this null check can't each
        // build a queue.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return new VolleyDataRequester();
    }

    /**
     * Each setter returns this, so a request is set up as one chain that ends in requestJson.
     */
    public VolleyDataRequester setUrl(String url) {
        this.url = url;
        return this;
    }

    public VolleyDataRequester setBody(JSONObject body) {
        this.body = body;
        return this;
    }

    public VolleyDataRequester setJsonResponseListener(JsonResponseListener jsonResponseListener) {
        this.jsonResponseListener = jsonResponseListener;
        return this;
    }

    public VolleyDataRequester setResponseErrorListener(ResponseErrorListener responseErrorListener) {
        this.responseErrorListener = responseErrorListener;
        return this;
    }

    public void requestJson() {
        // The URL and body are taken at this moment. The two listener fields are read only when
        // Volley answers, so a listener that is replaced after requestJson still changes who
        // receives that answer.
        requestQueue.add(new JsonObjectRequest(Request.Method.POST, url, body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (jsonResponseListener != null) {
                            jsonResponseListener.onResponse(response);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (responseErrorListener != null) {
                            responseErrorListener.onErrorResponse(error);
                        }
                    }
                }));
    }
}
