/*
 * Stand-in for the company server, which these machines can't reach: the HTTPS endpoints that the
 * app calls, on 127.0.0.1 ports 9850, 9811 and 443. The app's host names point here through the
 * test JVM's hosts file (stubs/hosts), and its certificate is made by build/prepare.sh. It issues
 * tokens only for a user it holds with that password, checks the token on each later call, and
 * keeps what the app sends (history records, bug-report messages, reports, uploaded files) for a
 * test or run to read.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CompanyServer {
    public static final String KEYSTORE = System.getProperty("standin.keystore", "target/standin/server.p12");
    public static final char[] PASSWORD = "standin".toCharArray();

    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, Boolean> enabled = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> checkInfo = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    public final List<JSONObject> histories = Collections.synchronizedList(new ArrayList<>());
    public final List<JSONObject> bugMessages = Collections.synchronizedList(new ArrayList<>());
    public final List<JSONObject> reports = Collections.synchronizedList(new ArrayList<>());
    public final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private final Map<Integer, HttpsServer> servers = new HashMap<>();

    public void addUser(String userId, String password) {
        passwords.put(userId, password);
    }

    public void setNamecardEnable(String userId, boolean enable) {
        enabled.put(userId, enable);
    }

    public void setCheckMsgInfo(String userId, String toNumber, String checkCount) throws JSONException {
        checkInfo.put(userId, new JSONObject().put("TO_NUMBER", toNumber).put("CHECK_CNT", checkCount));
    }

    public static CompanyServer start() throws Exception {
        CompanyServer server = new CompanyServer();
        SSLContext ssl = server.sslContext();
        server.route(ssl, 9850, "/token", server::token);
        server.route(ssl, 9850, "/post/put_rtc_stats.json", server::report);
        server.route(ssl, 9811, "/getNamecardCheckMsgInfo", server::checkMsgInfo);
        server.route(ssl, 9811, "/get_namecard_enable", server::namecardEnable);
        server.route(ssl, 9811, "/insert_namecard_info", server::history);
        server.route(ssl, 9811, "/bug_report", server::bugReport);
        server.route(ssl, 443, "/upload/", server::upload);
        for (HttpsServer https : server.servers.values()) {
            https.start();
        }
        return server;
    }

    public void stop() {
        for (HttpsServer server : servers.values()) {
            server.stop(0);
        }
    }

    /**
     * Robolectric puts Conscrypt first; SunJSSE's server engine fails if its first one is made
     * then, so the context and a first engine are made with Conscrypt set aside.
     */
    private SSLContext sslContext() throws Exception {
        Provider conscrypt = Security.getProvider("Conscrypt");
        int position = 1;
        for (Provider provider : Security.getProviders()) {
            if (provider == conscrypt) break;
            position++;
        }
        if (conscrypt != null) Security.removeProvider("Conscrypt");
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(KEYSTORE)) {
                keyStore.load(in, PASSWORD);
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            keys.init(keyStore, PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(keys.getKeyManagers(), null, null);
            javax.net.ssl.SSLEngine engine = context.createSSLEngine();
            engine.setUseClientMode(false);
            engine.beginHandshake();
            return context;
        } finally {
            if (conscrypt != null) Security.insertProviderAt(conscrypt, position);
        }
    }

    private interface Endpoint {
        Object answer(HttpExchange exchange, byte[] body) throws Exception;
    }

    private void route(SSLContext ssl, int port, String path, Endpoint endpoint) throws IOException {
        HttpsServer server = servers.get(port);
        if (server == null) {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            servers.put(port, server);
        }
        server.createContext(path, handler(endpoint));
    }

    private static HttpHandler handler(Endpoint endpoint) {
        return exchange -> {
            int status = 200;
            String text;
            try {
                byte[] body = readAll(exchange.getRequestBody());
                Object answer = endpoint.answer(exchange, body);
                if (answer instanceof Integer) {
                    status = (Integer) answer;
                    text = "";
                } else {
                    text = answer.toString();
                }
            } catch (Exception e) {
                status = 400;
                text = String.valueOf(e.getMessage());
            }
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        };
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static JSONObject json(byte[] body) throws JSONException {
        return new JSONObject(new String(body, StandardCharsets.UTF_8));
    }

    private static JSONObject result(int code, String result) throws JSONException {
        return new JSONObject().put("code", code).put("result", result);
    }

    private Object token(HttpExchange exchange, byte[] body) throws JSONException {
        JSONObject request = json(body);
        String userId = request.optString("user_id", null);
        String password = request.optString("password", null);
        if (userId == null || password == null || !password.equals(passwords.get(userId))) {
            return new JSONObject().put("code", "401").put("result", "invalid user or password");
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, userId);
        return new JSONObject().put("code", "200").put("result", "ok").put("access_token", token);
    }

    private Object checkMsgInfo(HttpExchange exchange, byte[] body) throws Exception {
        String userId = tokens.get(String.valueOf(query(exchange).get("oauth_token")));
        if (userId == null) return result(401, "invalid token");
        JSONObject info = checkInfo.get(userId);
        if (info == null) return result(404, "no check message info");
        return result(200, "ok").put("info", info);
    }

    private Object namecardEnable(HttpExchange exchange, byte[] body) throws Exception {
        Map<String, String> params = query(exchange);
        String userId = tokens.get(String.valueOf(params.get("oauth_token")));
        if (userId == null || !userId.equals(params.get("userid"))) return result(401, "invalid token");
        return result(200, "ok").put("namecard_enable", Boolean.TRUE.equals(enabled.get(userId)) ? 1 : 0);
    }

    private Object history(HttpExchange exchange, byte[] body) throws JSONException {
        JSONObject request = json(body);
        String userId = tokens.get(request.optString("oauth_token"));
        if (userId == null || !userId.equals(request.optString("userid"))) return result(401, "invalid token");
        histories.add(request);
        return result(200, "ok");
    }

    private Object bugReport(HttpExchange exchange, byte[] body) throws JSONException {
        JSONObject request = json(body);
        if (!tokens.containsKey(request.optString("oauth_token"))) return result(401, "invalid token");
        bugMessages.add(request);
        return result(200, "ok");
    }

    private Object report(HttpExchange exchange, byte[] body) throws JSONException {
        reports.add(json(body));
        return result(200, "ok");
    }

    /**
     * Reads a multipart/form-data body; the "uploadFile" part is stored under the "uploadFolder"
     * value and its file name. No file part is a 400.
     */
    private Object upload(HttpExchange exchange, byte[] body) {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        if (at < 0) return 400;
        String boundary = "--" + type.substring(at + 9).replace("\"", "").trim();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String folder = "";
        String fileName = null;
        byte[] file = null;
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) continue;
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            String name = attribute(headers, "name");
            if ("uploadFolder".equals(name)) {
                folder = content;
            } else if ("uploadFile".equals(name) && attribute(headers, "filename") != null) {
                fileName = attribute(headers, "filename");
                file = content.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        if (file == null) return 400;
        uploads.put(folder + fileName, file);
        return 200;
    }

    private static String attribute(String headers, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }
}
