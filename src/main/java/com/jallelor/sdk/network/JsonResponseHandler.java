/*
 * Reads the whole response body as a string, logs it, and parses it as a JSONObject for onSuccess.
 * An IOException while reading propagates to HttpClient, which passes it to onError.
 */
package com.jallelor.sdk.network;

import com.jallelor.sdk.utils.Log;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An implementation of {@link ResponseHandler} that transforms responses into {@link JSONObject}s.
 */
public abstract class JsonResponseHandler implements ResponseHandler<JSONObject> {

    private static final String TAG = JsonResponseHandler.class.getSimpleName();

    @Override
    public void handleResponse(Response response) throws IOException {
        String jsonString = response.body().string();
        Log.d(TAG, "Received: " + jsonString);

        JSONObject json = null;
        try {
            json = new JSONObject(jsonString);
        } catch (JSONException e) {
            // On malformed JSON, onError gets the parse exception and onSuccess is never called.
            onError(e);
            return;
        }

        onSuccess(json);
    }

}
