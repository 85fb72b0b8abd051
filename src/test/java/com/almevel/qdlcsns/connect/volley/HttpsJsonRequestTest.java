/*
 * Checks how HttpsJsonRequest handles answers, through a VolleyCallBack that keeps the parsed
 * answer and counts errors. With no active network the constructor itself shows a toast and
 * reports an error. The test then calls onResponse and onErrorResponse by hand to show which
 * answers count as success.
 */
package com.almevel.qdlcsns.connect.volley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.almevel.qdlcsns.bean.UpdateInfoVo;
import com.almevel.qdlcsns.host.Host;
import com.android.volley.VolleyError;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HttpsJsonRequestTest {

    private UpdateInfoVo answer;
    private int errors;

    private final VolleyCallBack callBack = new VolleyCallBack() {
        @Override
        public <T> void onSuccess(JSONObject jsonObject, T response) {
            answer = (UpdateInfoVo) response;
        }

        @Override
        public void onError() {
            errors++;
        }
    };

    @Test
    public void noNetworkTellsTheUserAndOnlyStatus200AnswersAreParsedOthersAreErrors() throws Exception {
        Host.start();
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        HttpsJsonRequest<UpdateInfoVo> request =
                new HttpsJsonRequest<>("Api/Index/updateVersion", null, UpdateInfoVo.class, callBack, false);
        // The error is counted during construction, before any answer.
        assertEquals("请检查网络是否连接正常", ShadowToast.getTextOfLatestToast());
        assertEquals(1, errors);

        // A status other than "200" is an error even with well-formed data, and nothing is parsed.
        request.onResponse(new JSONObject("{\"status\":\"400\",\"data\":[]}"));
        assertNull(answer);
        assertEquals(2, errors);
        // Status "200" makes Gson parse data into UpdateInfoVo, with every value kept as a string.
        request.onResponse(new JSONObject("{\"status\":\"200\",\"data\":[{\"version\":\"3\",\"desc\":\"d\","
                + "\"url\":\"u\",\"isforce\":\"1\",\"vername\":\"1.3\"}]}"));
        assertEquals("3", answer.getData().get(0).getVersion());
        assertEquals("1", answer.getData().get(0).getIsforce());
        assertEquals("1.3", answer.getData().get(0).getVername());
        // A transport error from Volley is counted like a bad status.
        request.onErrorResponse(new VolleyError("down"));
        assertEquals(3, errors);
    }
}
