/*
 * Static wrapper over one shared AsyncHttpClient: sendRequest issues a GET, and
 * sendRequestWithTimeout sets a timeout and issues a POST.
 */
package kr.ne.pridania.prmessage.network;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

public class RequestFacade {
    /**
     * Created once when the class loads and shared by every caller.
     */
    private static AsyncHttpClient client;

    static {
        new SyncHttpClient();
        client = new AsyncHttpClient();
    }

    public RequestFacade() {
    }

    public static void sendRequest(String serverAddress, RequestParams requestParams, AsyncHttpResponseHandler responseHandler) {
        client.get(serverAddress, requestParams, responseHandler);
    }

    public static void sendRequestWithTimeout(String serverAddress, RequestParams requestParams
            , AsyncHttpResponseHandler responseHandler, int timeoutMillis) {
        // The timeout is set on the shared client, so it stays in effect for later calls through
        // either method.
        client.setTimeout(timeoutMillis);
        client.post(serverAddress, requestParams, responseHandler);
    }
}
