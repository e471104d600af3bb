package kr.ne.pridania.prmessage.network;

import c.a.d.o;
import c.a.d.v.k;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

/**
 * Sends the JSON body as a string and hands the raw response back as text.
 */
public class JsonBodyRequest extends k<String> {
    public JsonBodyRequest(int method, String url, JSONObject jsonRequest,
                           o.b_2<String> listener, o.a_2 errorListener) {
        super(method, url, (jsonRequest == null) ? null : jsonRequest.toString(), listener, errorListener);
    }

    @Override
    protected o<String> F(c.a.d.k response) {
        String parsed;
        try {
            // The body is decoded as UTF-8, with the platform default charset used only if UTF-8
            // is unsupported.
            parsed = new String(response.b, "utf-8");
        } catch (UnsupportedEncodingException e) {
            parsed = new String(response.b);
        }

        return o.c(parsed, c.a.d.v.g.c(response));
    }
}
