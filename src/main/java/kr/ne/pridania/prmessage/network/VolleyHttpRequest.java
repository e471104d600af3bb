/*
 * Builds one Volley request for a request type. The Map constructor issues a GET with its
 * parameters in the query string; the JSONObject constructor issues a POST with a JSON body. Both
 * apply a 60-second timeout with one retry and turn caching off. send then queues the request on
 * the application's queue and routes success and error alike to one ResponseCallback. Callers must
 * parse the string themselves and treat non-JSON text as failure.
 */
package kr.ne.pridania.prmessage.network;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kr.ne.pridania.prmessage.PRApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class VolleyHttpRequest extends RequestUrlBuilder {
    private static final String tag = VolleyHttpRequest.class.getSimpleName();

    /**
     * Gets the response body on success, or on failure the Volley error message, which may be
     * null.
     */
    public interface ResponseCallback {
        void onResponse(String response);
    }

    private JsonBodyRequest request;

    // Timeout 을 별도로 지정하지 않을 경우 일단 60초로 한다.
    private int timeoutMs = 60000;

    /**
     * Set by send and read by both Volley listeners only when a response is delivered.
     */
    private ResponseCallback responseListener;

    Response.Listener<String> successListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            if(responseListener != null)
                responseListener.onResponse(response);
        }
    };

    Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.e(tag, "Request error : " + error.getMessage());
            NetworkResponse networkResponse = error.networkResponse;

            if (networkResponse != null) {
                Log.e(tag, "error statusCode : " + networkResponse.statusCode);
            }
            // Errors use the same callback as success, so the two can be told apart only by
            // content.
            if(responseListener != null)
                responseListener.onResponse(error.getMessage());
        }
    };

    public VolleyHttpRequest(Context context, int requestType, Map<String, String> preParams) {
        super(context, requestType);
        if(serverUrl == null) {
            Log.e(tag, "VolleyHttpRequest mServerAddress is null");
            return;
        }

        // request 시 파라미터 map 을 넘기면 url 에 붙여서 넘어간다.
        if(preParams != null && preParams.size() > 0) {
            // Each pair becomes "key=value&" with the value encoded. For example {a=1} gives "?a=1&".
            serverUrl += buildQueryString(preParams);
        }

        // A null body means the GET carries no payload, only the URL with its query string.
        request = new JsonBodyRequest(Request.Method.GET, serverUrl, null, successListener, errorListener);

        applyDefaults();
    }

    public VolleyHttpRequest(Context context, int requestType, final JSONObject preParams) {
        super(context, requestType);
        // Returning here leaves request null, which send and the setters check for.
        if(serverUrl == null) {
            Log.e(tag, "VolleyHttpRequest mServerAddress is null");
            return;
        }

        // The POST sends an explicit Content-Type header of application/json.
        request = new JsonBodyRequest(Request.Method.POST, serverUrl, preParams, successListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headerParams = new HashMap<>();
                headerParams.put("Content-Type", "application/json");
                return headerParams;
            }
        };

        applyDefaults();
    }

    private String buildQueryString(Map<String, String> params) {
        String urlAddr = "?";
        // Keys go in unencoded, and Uri.encode percent-encodes values, so a space becomes %20.
        // Pair order follows the map's iterator.
        Iterator e = params.keySet().iterator();
        while (e.hasNext()) {
            String key = (String)e.next();
            urlAddr += key + "=" + Uri.encode(params.get(key)) + "&";
        }

        return urlAddr;
    }

    /**
     * Runs at the end of both constructors, after request exists, so the setters' null checks
     * pass. Calling a setter later replaces these defaults if done before send.
     */
    private void applyDefaults() {
        // 기본 타임아웃을 설정한다.
        setTimeoutMs(timeoutMs);
        // 응답을 캐시하지 않는다.
        setShouldCache(false);
    }

    public void send(ResponseCallback listener) {
        responseListener = listener;

        // With no URL the callback gets a synthetic JSON reply with code 505 before send returns,
        // so callers checking for 200 treat it as failure.
        if(serverUrl == null) {
            Log.e(tag, "can not request, mServerAddress is null");
            if(listener != null) {
                JSONObject jRes = new JSONObject();
                try {
                    jRes.put("code", 505);
                    jRes.put("result", "can not request, mServerAddress is null");
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }

                listener.onResponse(jRes.toString());
            }
            return;
        }

        // The class-name tag lets every request from this class be cancelled together through
        // Volley's cancel-by-tag.
        request.setTag(tag);
        PRApplication.getInstance().addToRequestQueue(request);
    }

    // 기본 타임아웃은 60초, 필요한 경우 타임아웃을 변경한다.
    public void setTimeoutMs(int millis) {
        // DefaultRetryPolicy allows one retry, and each retry adds the timeout times 1.0 to the
        // current timeout. For example, 15000 gives a 15-second first attempt and a 30-second
        // retry.
        if (request != null) request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(millis, 1, 1.0f));
    }

    // 필요한 경우 캐시 여부를 설정한다.
    public void setShouldCache(boolean shouldCache) {
        if (request != null) request.setShouldCache(shouldCache);
    }
}
