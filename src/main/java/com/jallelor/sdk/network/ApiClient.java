/*
 * Builds the API's claim requests and sends them through the shared HttpClient. getToken posts a
 * JSON body naming the service provider, the host app's package and the client type to a URL built
 * from the claim's base URL and mode. invalidateClaim posts a reason to a URL keyed by the
 * encrypted token and only logs the outcome. cancelAllRequests hands a null tag to HttpClient.
 */
package com.jallelor.sdk.network;

import android.content.Context;

import com.jallelor.sdk.model.Claim;
import com.jallelor.sdk.model.Preferences;
import com.jallelor.sdk.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Responsible for all requests to the API
 */
public class ApiClient {

    private static final String TAG = ApiClient.class.getSimpleName();
    public static final String VERSION = "3A";

    private Context context;
    private Preferences preferences;
    private HttpClient httpClient;

    public ApiClient(Context context, HttpClient httpClient, Preferences preferences) {
        this.context = context;
        this.httpClient = httpClient;
        this.preferences = preferences;
    }

    public HttpClient getHttpCLient() {
        return httpClient;
    }

    public void getToken(Claim claim, JsonResponseHandler fn) {
        // A base URL "B" and mode "M" give "B/api/v2/claim/M".
        final String url = String.format("%s/api/v2/claim/%s", claim.getBaseURL(), claim.getMode().toString());
        JSONObject params = new JSONObject();

        try {
            params.put("api_key", claim.getServiceProvider());
            // The resource is the host app's package name, taken from the Context.
            params.put("resource", context.getPackageName());
            params.put("client", "android");

        } catch(JSONException e) {e.printStackTrace();}
        httpClient.post(url, params, fn);
    }

    public void invalidateClaim(Claim claim, String reason) {
        // Both values are needed to build the URL. Without them nothing is sent and the call
        // returns quietly.
        if (claim.getBaseURL() == null || claim.getEncryptedToken() == null){
            Log.d(TAG, "Cannot invalidate claim (as claim has not been setup yet)");
            return;
        }
        final String url = String.format("%s/api/v2/claim/%s/invalidate", claim.getBaseURL(), claim.getEncryptedToken());
        JSONObject params = new JSONObject();
        // putOpt skips a null value, so a null reason sends an empty JSON object.
        try { params.putOpt("reason", reason); } catch(JSONException e) {e.printStackTrace();}
        // The caller gets no result back. Network failures, non-2xx statuses and unparsable bodies
        // all end in onError here.
        httpClient.post(url, params, new JsonResponseHandler() {
            @Override public void onSuccess(JSONObject response) {
                Log.d(TAG, "Invalidate API response: " + response);
            }
            @Override public void onError(Exception e) {
                Log.e(TAG, "<ERROR> Unable to invalidateClaim claim (no connection)");
            }
        });
    }

    public void cancelAllRequests(){
        // With a null tag, HttpClient cancels the requests made so far under its current tag.
        httpClient.cancelAllRequests(null);
    }

}
