package com.jallelor.sdk.network;

import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * A callback for handling asynchronous interactions with RESTful Web Services.
 * Implementations provide the {@link #onSuccess(Object)} and {@link #onError(java.lang.Exception)}
 * callbacks as appropriate.
 *
 * @param <T> type the response is transformed into
 */
public interface ResponseHandler<T> {

    /**
     * Called when the request failed or its response could not be handled.
     *
     * @param error the cause of the failure.
     */
    void onError(final Exception error);

    /**
     * Called with the transformed response.
     *
     * @param response response of transformed type.
     */
    void onSuccess(final T response);

    /**
     * Passes an OkHTTP Response to this handler.
     *
     * @param response the received response
     * @throws IOException
     */
    void handleResponse(Response response) throws IOException;
}
