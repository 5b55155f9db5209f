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
 * Stand-in for the vendor's cloud server, which can't be had here: HTTP on loopback. POST /login
 * {user, password, method} answers a session id, or 401 and an error for a wrong password (method
 * GOOGLE takes the e-mail alone); POST /logout {sid} ends that session.
 */
public class CloudServer {
    private final Map<String, String> accounts;
    /** Session id to user. */
    public final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);

    public CloudServer(Map<String, String> accounts) throws IOException {
        this.accounts = accounts;
        http.createContext("/login", exchange -> {
            JSONObject login = read(exchange);
            String user = login.optString("user");
            if ("GOOGLE".equals(login.optString("method")) ? user.contains("@") : login.optString("password").equals(accounts.get(user))) {
                String sid = UUID.randomUUID().toString();
                sessions.put(sid, user);
                answer(exchange, 200, sid);
            } else {
                answer(exchange, 401, "wrong user or password");
            }
        });
        http.createContext("/logout", exchange -> answer(exchange, 200, String.valueOf(sessions.remove(read(exchange).optString("sid")))));
        http.start();
    }

    public String address() {
        return "http://" + http.getAddress().getHostString() + ":" + http.getAddress().getPort();
    }

    public void close() {
        http.stop(0);
    }

    private static JSONObject read(HttpExchange exchange) throws IOException {
        try {
            return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
        } catch (org.json.JSONException e) {
            return new JSONObject();
        }
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
