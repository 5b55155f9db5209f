package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the vendor's cloud server, which can't be had here: HTTP on loopback, keeping
 * accounts and sessions. POST /login {user, password, method} answers {sid}, or 401 {error} for a
 * wrong password; method GOOGLE takes an e-mail alone. POST /logout {sid} ends that session.
 */
public class CloudServer implements AutoCloseable {
    private final Map<String, String> accounts = new ConcurrentHashMap<>();
    /** Session id to user. */
    public final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final HttpServer http;

    public CloudServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/login", exchange -> answer(exchange, login(read(exchange))));
        http.createContext("/logout", exchange -> {
            sessions.remove(read(exchange).optString("sid"));
            answer(exchange, new JSONObject());
        });
        http.start();
    }

    public void addAccount(String user, String password) {
        accounts.put(user, password);
    }

    /** The app's cloud address setting for this server. */
    public String address() {
        return "http://" + http.getAddress().getHostString() + ":" + http.getAddress().getPort();
    }

    private JSONObject login(JSONObject request) {
        String user = request.optString("user");
        if ("GOOGLE".equals(request.optString("method")) ? !user.contains("@")
                : !request.optString("password").equals(accounts.get(user))) {
            return new JSONObject(Map.of("error", "wrong user or password"));
        }
        String sid = UUID.randomUUID().toString();
        sessions.put(sid, user);
        return new JSONObject(Map.of("sid", sid));
    }

    private static JSONObject read(HttpExchange exchange) throws IOException {
        try {
            return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
        } catch (org.json.JSONException e) {
            return new JSONObject();
        }
    }

    private static void answer(HttpExchange exchange, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes("UTF-8");
        exchange.sendResponseHeaders(body.has("error") ? 401 : 200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @Override
    public void close() {
        http.stop(0);
    }
}
