/*
 * Wraps one OkHttpClient with fixed timeouts, a small connection pool and, unless disabled in the
 * config, a trust store holding only the configured certificates. The post overloads turn a form
 * map or a JSONObject into a request body, and get sends none. All of them go through makeRequest,
 * which tags each request with the current requestTag and enqueues it asynchronously. Transport
 * failures, non-2xx statuses and any exception thrown while handling the response reach the
 * handler's onError; successful responses reach handleResponse. cancelAllRequests swaps the shared
 * tag and cancels the old one on the dispatcher's executor.
 */
package com.jallelor.sdk.network;

import android.content.Context;

import com.jallelor.sdk.JalleLor;
import com.jallelor.sdk.JalleLorException;
import com.jallelor.sdk.utils.Log;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.ConnectionPool;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

/**
 * Responsible for making the HTTP calls (wrapped around OkHttpClient)
 */
public class HttpClient {

    private static final String TAG = HttpClient.class.getSimpleName();
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json");

    /**
     * A single client carries every request. The constructor sets it up before any call can use
     * it.
     */
    private final OkHttpClient httpClient = new OkHttpClient();
    /** Tags the requests made since the last cancelAllRequests. */
    private volatile Object requestTag = new Object();

    /**
     * @param context used to open the pinned certificate resources
     * @throws JalleLorException As thrown on SSL Exceptions
     */
    public HttpClient(Context context, JalleLor.JalleLorConfig config) throws JalleLorException {
        httpClient.setConnectTimeout(10, TimeUnit.SECONDS);
        httpClient.setReadTimeout(10, TimeUnit.SECONDS);
        httpClient.setWriteTimeout(10, TimeUnit.SECONDS);
        // At most 2 idle connections are kept, each for 300000 ms, which is 5 minutes.
        httpClient.setConnectionPool(new ConnectionPool(2,300000));

        // With pinning disabled, the client keeps the platform's default trust.
        if (!config.getPinningDisabled()) {
            try {
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // Loading with null creates an empty store, so only the certificates added below
                // are trusted.
                trustStore.load(null, null);

                // Each entry is a raw resource id, and one file may hold several certificates.
                for (int i = 0; i < config.getCertificateFiles().length; i++) {
                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    InputStream caInput = new BufferedInputStream(context.getResources().openRawResource(config.getCertificateFiles()[i]));
                    try {
                        Collection<? extends Certificate> crts = cf.generateCertificates(caInput);
                        // An empty file fails construction rather than leaving its certificate out
                        // of the trust store.
                        if (crts.isEmpty()) {
                            throw new JalleLorException(JalleLorException.Reason.SSL_EXCEPTION, "Certificate file appears to be empty or not valid");
                        }
                        int certnr = 0;
                        for (Certificate crt : crts) {
                            trustStore.setCertificateEntry("ca" + i + "-" + (certnr++), crt);
                            System.out.println("ca" + i + "-" + certnr + "=" + ((X509Certificate) crt).getSubjectDN());
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        throw new JalleLorException(JalleLorException.Reason.SSL_EXCEPTION, e.getLocalizedMessage());
                    }finally {
                        // The stream is closed whether reading succeeded or threw. Any failure is
                        // rethrown as SSL_EXCEPTION and wrapped once more by the outer catch.
                        caInput.close();
                    }
                }
                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                tmf.init(trustStore);

                SSLContext sslContext = SSLContext.getInstance("TLS");
                // Null key managers mean no client certificate is offered, and a null random
                // source means the default one is used.
                sslContext.init(null, tmf.getTrustManagers(), null);
                httpClient.setSslSocketFactory(sslContext.getSocketFactory());
            } catch(Exception e) {
                e.printStackTrace();
                throw new JalleLorException(JalleLorException.Reason.SSL_EXCEPTION, e.getLocalizedMessage());
            }
        }
    }

    /**
     * Each map entry becomes one form field, in the map's iteration order.
     */
    private static RequestBody requestBody(Map<String, String> params) {
        FormEncodingBuilder formBuilder = new FormEncodingBuilder();
        for (String key : params.keySet()) {
            formBuilder.add(key, params.get(key));
        }
        return formBuilder.build();
    }

    public void post(String url, Map<String, String> params, ResponseHandler responseHandler) {
        post(url, params, null, responseHandler);
    }

    void post(String url, Map<String, String> params, String authToken, ResponseHandler responseHandler) {
        makeRequest(url, requestBody(params), authToken, responseHandler);
    }

    void post(String url, JSONObject params, ResponseHandler responseHandler) {
        post(url, params, null, responseHandler);
    }

    void post(String url, JSONObject params, String authToken, ResponseHandler responseHandler) {
        // The JSON is sent as its toString text with the application/json media type.
        makeRequest(url, RequestBody.create(JSON_MEDIA_TYPE, params.toString()), authToken, responseHandler);
    }

    public void get(String url, ResponseHandler responseHandler) {
        // A null body leaves the request as OkHttp's default GET.
        makeRequest(url, null, null, responseHandler);
    }

    <T> void makeRequest(String url, RequestBody requestBody, String authToken, final ResponseHandler<T> responseHandler) {
        // The tag is read once, at build time; a later cancelAllRequests finds this request by it.
        final Request.Builder builder = new Request.Builder().url(url).tag(requestTag);
        if (requestBody != null) builder.post(requestBody);

        if (authToken != null){
            // The token is sent exactly as given after "Basic ", with no encoding here.
            builder.addHeader("Authorization", "Basic "+authToken);
        }

        final Request request = builder.build();
        final long startTime = System.currentTimeMillis();
        Log.d(TAG, String.format("<-- %s %s", request.method().toUpperCase(), request.urlString()));

        Call requestCall = httpClient.newCall(request);
        // enqueue returns at once, and both callbacks run on OkHttp's dispatcher threads, not the
        // caller's thread.
        requestCall.enqueue(new Callback() {
            @Override
            public void onFailure(final Request request, final IOException e) {
                Log.e(TAG, "ERROR: " + e.getLocalizedMessage());
                responseHandler.onError(e);
            }

            @Override
            public void onResponse(final Response response) throws IOException {
                try {
                    Log.d(TAG, String.format("--> %s %s completed in %dms", request.method().toUpperCase(), request.urlString(), System.currentTimeMillis() - startTime));
                    // An error status is a failure, whatever its body.
                    if (!response.isSuccessful()) {
                        // The body is closed so the connection is released, and the handler never
                        // sees the body of an error response.
                        response.body().close();
                        throw new IOException("HTTP " + response.code() + " " + response.message());
                    }
                    responseHandler.handleResponse(response);
                } catch (Exception handlingException) {
                    Log.e(TAG, "ERROR: " + handlingException.getLocalizedMessage());
                    responseHandler.onError(handlingException);
                }
            }
        });
    }

    void cancelAllRequests(final String tag){
        Log.d(TAG, "All HTTP calls cancelled!");
        // A null tag cancels the requests made so far; requests made after this call get a new
        // tag, so the cancel, which runs later, leaves them alone.
        final Object cancelledTag = tag != null ? tag : requestTag;
        // The tag is replaced even when an explicit tag is passed.
        requestTag = new Object();
        // The cancel is posted to the dispatcher's executor rather than run on the calling thread.
        httpClient.getDispatcher().getExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                httpClient.cancel(cancelledTag);
            }
        });
    }

}
