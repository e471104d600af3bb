/*
 * Volley request with an optional JSON body whose response is handed over as the raw body string,
 * not parsed JSON, so callers parse it themselves.
 */
package kr.ne.pridania.prmessage.network;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonRequest;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class JsonBodyRequest extends JsonRequest<String> {
    public JsonBodyRequest(int method, String url, JSONObject jsonRequest,
                           Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // A null JSONObject sends no body, which the GET path of VolleyHttpRequest relies on.
        super(method, url, (jsonRequest == null) ? null : jsonRequest.toString(), listener, errorListener);
    }

    @Override
    protected Response<String> parseNetworkResponse(com.android.volley.NetworkResponse response) {
        String parsed;
        try {
            // Decodes as UTF-8 whatever the response's charset header says, using the platform
            // default only if UTF-8 is unsupported.
            parsed = new String(response.data, "utf-8");
        } catch (UnsupportedEncodingException e) {
            parsed = new String(response.data);
        }

        // Cache metadata comes from the headers, though VolleyHttpRequest turns caching off by
        // default.
        return Response.success(parsed, com.android.volley.toolbox.HttpHeaderParser.parseCacheHeaders(response));
    }
}
