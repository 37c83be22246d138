/*
 * Checks that JsonResponseHandler, given a 200 response whose body is HTML rather than JSON,
 * reports it through onError once and never through onSuccess.
 */
package com.jallelor.sdk.network;

import static org.junit.Assert.assertEquals;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonResponseHandlerTest {

    @Test
    public void aBodyThatIsNotJsonIsOnlyAnError() throws Exception {
        final List<String> calls = new ArrayList<>();
        // The OkHttp response is built by hand, so handleResponse runs without any network or
        // server.
        new JsonResponseHandler() {
            public void onSuccess(JSONObject response) {
                calls.add("success");
            }

            public void onError(Exception error) {
                calls.add("error");
            }
        }.handleResponse(new Response.Builder().request(new Request.Builder().url("http://127.0.0.1/").build())
                .protocol(Protocol.HTTP_1_1).code(200)
                .body(ResponseBody.create(MediaType.parse("text/html"), "<html>busy</html>")).build());
        // Exactly "[error]" rules out both a success call and a second error call.
        assertEquals("[error]", calls.toString());
    }
}
