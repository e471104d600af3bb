package kr.ne.pridania.prmessage.network;

import c.e.a.a.a_2;
import c.e.a.a.c_2;
import c.e.a.a.r;
import c.e.a.a.v;

public class RequestFacade {
    private static a_2 client;

    static {
        new v();
        client = new a_2();
    }

    public RequestFacade() {
    }

    /**
     * Every call goes through the one static client created when the class loads.
     */
    public static void sendRequest(String serverAddress, r requestParams, c_2 responseHandler) {
        client.f(serverAddress, requestParams, responseHandler);
    }

    /**
     * The timeout is applied to the shared client just before sending, so it also acts on any
     * later request made with that same client.
     */
    public static void sendRequestWithTimeout(String serverAddress, r requestParams
            , c_2 responseHandler, int timeoutMillis) {
        client.t(timeoutMillis);
        client.p(serverAddress, requestParams, responseHandler);
    }
}
