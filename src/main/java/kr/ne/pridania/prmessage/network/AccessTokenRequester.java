/*
 * Gets a fresh access token by posting the stored owner's user id and password, then uses that
 * token to fetch check-message info and store it locally. requestNewAccessToken looks up the
 * UserInfo for the owner authority in preferences and sends a JSON POST of request type 1. It
 * reports through AccessTokenCallback whether the reply carried code "200" and result "ok".
 * syncCheckMsgInfo builds on that callback: only after a token arrives does it send a GET of
 * request type 3 with the token as oauth_token, then write TO_NUMBER and CHECK_CNT to the
 * database. Both steps are asynchronous, so results reach callers only through callbacks, the
 * database and the log.
 */
package kr.ne.pridania.prmessage.network;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import kr.ne.pridania.prmessage.db.PrDatabaseHelper;
import kr.ne.pridania.prmessage.util.AppHelper;
import kr.ne.pridania.prmessage.util.Preferences;
import kr.ne.pridania.prmessage.util.UserInfo;

import org.json.JSONObject;

public class AccessTokenRequester {
    private static final String tag = AccessTokenRequester.class.getSimpleName();

    /**
     * On success accessToken is the reply's access_token value, or "" if the reply lacked that
     * key. Failures pass "" or null depending on where they happen, so callers should test result,
     * not the token.
     */
    public interface AccessTokenCallback {
        void onResult(boolean result, String accessToken);
    }

    public static void syncCheckMsgInfo(final Context context) {
        // Checks the same UserInfo that requestNewAccessToken needs, so no token request is made
        // without a stored user.
        UserInfo userInfo = AppHelper.getUserInfo(context, Preferences.getOwnerAuthority(context));
        if(userInfo == null) {
            Log.e(tag, "getNamecardCheckMsgInfo userInfo is null");
            return;
        }

        // The tag is passed as the requester name only for the log line in requestNewAccessToken.
        requestNewAccessToken(context, tag, new AccessTokenCallback() {
            @Override
            public void onResult(boolean result, String newAccessToken) {
                // A failed token ends the sync with nothing written and no retry.
                if(result) {
                    try {
                        Map<String, String> params = new HashMap<>();
                        // Because the map constructor issues a GET, VolleyHttpRequest appends this
                        // as "?oauth_token=<encoded token>&" to the URL.
                        params.put("oauth_token", newAccessToken);
                        VolleyHttpRequest volleyHttpRequest = new VolleyHttpRequest(context,
                                3, params);
                        volleyHttpRequest.send(new VolleyHttpRequest.ResponseCallback() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    Log.d(tag, "REQUEST_GET_CHECK_MSG_INFO = " + jsonObject.toString(2));

                                    // A reply without "code" keeps 0 and is ignored. Volley error
                                    // messages also arrive here as the response text, so they
                                    // usually fail JSON parsing and land in the catch.
                                    int code = 0;
                                    if (jsonObject.has("code")) {
                                        code = jsonObject.getInt("code");
                                    }

                                    if (code == 200) {
                                        // "info" holds a JSON object serialized as a string, so it
                                        // is read as a string and parsed again. getString throws
                                        // if any key is missing, which also ends in the catch.
                                        String info = jsonObject.getString("info");
                                        JSONObject jsonInfo = new JSONObject(info);
                                        String toNumber = jsonInfo.getString("TO_NUMBER");
                                        String checkCnt = jsonInfo.getString("CHECK_CNT");
                                        if (toNumber != null && checkCnt != null) {
                                            // Stores the count under the target number, with the
                                            // third argument left null.
                                            new PrDatabaseHelper(context).upsertCheckMessage(
                                                    toNumber, checkCnt, null);
                                        }
                                    }
                                }
                                catch (Exception e) {
                                    Log.e(tag,"error REQUEST_GET_CHECK_MSG_INFO " + e.getMessage());
                                }
                            }
                        });
                    }
                    catch (Exception e) {
                    }
                }
            }
        });
    }

    /**
     * requester is used only for logging. The callback runs synchronously when no user is stored
     * or building the request throws; otherwise it runs later from the response listener.
     */
    public static void requestNewAccessToken(Context context, String requester, AccessTokenCallback callback) {
        Log.d(tag, "requestNewAccessToken from " + requester);
        try {
            String authority = Preferences.getOwnerAuthority(context);
            UserInfo userInfo = AppHelper.getUserInfo(context, authority);
            if (userInfo == null) {
                if (callback != null) {
                    callback.onResult(false, "");
                }
                return;
            }

            JSONObject parameters = new JSONObject();
            parameters.put("user_id", userInfo.userId);
            parameters.put("password", userInfo.password);

            // Type 1 resolves to the token endpoint on port 9850 of the owner's server; passing a
            // JSONObject makes it a POST with a JSON body.
            VolleyHttpRequest volleyHttpRequest = new VolleyHttpRequest(context,
                    1, parameters);
            // 토큰 발급 타임아웃은 15초로 한다.
            volleyHttpRequest.setTimeoutMs(15000);
            volleyHttpRequest.send(new VolleyHttpRequest.ResponseCallback() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jResponse = new JSONObject(response);
                        String result = "";
                        String code = "";
                        // Missing keys default to "", so such a reply takes the failure branch
                        // instead of throwing.
                        if (jResponse.has("result")) {
                            result = jResponse.getString("result");
                        }
                        if (jResponse.has("code")) {
                            code = jResponse.getString("code");
                        }

                        // Both comparisons ignore case, and code is read with getString, so a
                        // numeric 200 in the JSON also matches.
                        if (code.equalsIgnoreCase("200") && result.equalsIgnoreCase("ok")) {
                            String acToken = "";
                            if (jResponse.has("access_token")) {
                                acToken = jResponse.getString("access_token");
                            }

                            if (callback != null) {
                                callback.onResult(true, acToken);
                            }
                        }
                        else {
                            Log.e(tag, "REQUEST_GET_NEW_ACCESS_TOKEN fail...");
                            if (callback != null) {
                                callback.onResult(false, null);
                            }
                        }
                    }
                    catch (Exception e) {
                        // Parse failures, including a Volley error message handed over as the
                        // response, report failure with a null token.
                        Log.e(tag, "error REQUEST_GET_NEW_ACCESS_TOKEN = " + e.getMessage());
                        if (callback != null) {
                            callback.onResult(false, null);
                        }
                    }
                }
            });
        }
        catch (Exception e) {
            // Reached when the request can't be built, for example when putting the credentials
            // into the JSON throws.
            Log.e(tag, "requestNewAccessToken err " + e.getMessage());
            if (callback != null) {
                callback.onResult(false, "");
            }
        }
    }
}
