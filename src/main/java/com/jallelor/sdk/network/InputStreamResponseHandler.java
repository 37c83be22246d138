package com.jallelor.sdk.network;

import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.InputStream;

/**
 * An implementation of {@link ResponseHandler} that transforms responses into {@link InputStream}s.
 */
public abstract class InputStreamResponseHandler implements ResponseHandler<InputStream> {

    @Override
    public void handleResponse(Response response) throws IOException {
        try {
            // The body stream is passed on open and unread. The receiver has to read and close it.
            onSuccess(response.body().byteStream());
        } catch (IOException e) {
            // The failure is reported through onError, so it never reaches HttpClient's own catch.
            onError(e);
        }
    }
}
