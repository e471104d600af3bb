/*
 * Maps an integer request type to a full endpoint URL, kept in serverUrl for subclasses such as
 * VolleyHttpRequest. Most types add a port and path to the owner server's base address from
 * ServerHostResolver. Types 6 and 7 use fixed absolute URLs.
 */
package kr.ne.pridania.prmessage.network;

import android.content.Context;
import android.util.Log;

public class RequestUrlBuilder {
    private static final String tag = RequestUrlBuilder.class.getSimpleName();

    /**
     * Stays null when no server address resolves or the type is unknown; subclasses test it before
     * building a request.
     */
    protected String serverUrl = null;

    public RequestUrlBuilder(Context context, int requestType) {
        String serverHost = ServerHostResolver.getServerAddress(context);
        String httpRequestUrl = null;
        // This check comes before the switch, so even the fixed-URL types 6 and 7 end with a null
        // serverUrl when the owner authority doesn't resolve.
        if (serverHost == null) {
            Log.e(tag, "HttpRequestServerAddress domain is null");
            return;
        }

        // The port is concatenated straight onto the base string. For example, type 3 with base B
        // gives B + ":9811/getNamecardCheckMsgInfo".
        switch (requestType) {
            case 1:
                Log.d(tag, "REQUEST_GET_NEW_ACCESS_TOKEN");
                httpRequestUrl = serverHost + ":9850/token";
                break;
            case 3:
                Log.d(tag, "REQUEST_GET_CHECK_MSG_INFO");
                httpRequestUrl = serverHost + ":9811/getNamecardCheckMsgInfo";
                break;
            case 4:
                Log.d(tag, "REQUEST_INSERT_NAMECARD_HISTORY");
                httpRequestUrl = serverHost + ":9811/insert_namecard_info";
                break;
            case 2:
                Log.d(tag, "REQUEST_UPDATE_CONFIRM_NAMECARD");
                httpRequestUrl = serverHost + ":9811/confirm_namecard";
                break;
            case 5:
                Log.d(tag, "REQUEST_CHECK_NAMECARD_ENABLE");
                httpRequestUrl = serverHost + ":9811/get_namecard_enable";
                break;
            case 6:
                Log.d(tag, "REQUEST_CHECK_NEW_VERSION");
                httpRequestUrl = "https://rtc.server-one.example:9850/get/get_version.json";
                break;
            case 7:
                Log.d(tag, "REQUEST_SEND_BUG_REPORT_MSG");
                httpRequestUrl = "https://rtc.server-two.example:9811/bug_report";
                break;
            case 8:
                Log.d(tag, "REQUEST_SEND_BUG_REPORT_FOR_EMAIL");
                httpRequestUrl = serverHost + ":9850/post/put_rtc_stats.json";
                break;
            default:
                // Unknown types return before the assignment below, leaving serverUrl null.
                Log.d(tag, "have no request server address");
                return;
        }
        serverUrl = httpRequestUrl;
    }
}
