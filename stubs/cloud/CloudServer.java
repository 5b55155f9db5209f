package cloud;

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
    /** Session id to user. */
    public final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);

    public CloudServer(Map<String, String> accounts) throws IOException {
        http.createContext("/", exchange -> {
            int status = 200;
            String answer;
            try {
                JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
                String user = request.optString("user");
                if (exchange.getRequestURI().getPath().equals("/logout")) {
                    answer = String.valueOf(sessions.remove(request.getString("sid")));
                } else if ("GOOGLE".equals(request.optString("method")) ? user.contains("@") : request.optString("password").equals(accounts.get(user))) {
                    answer = UUID.randomUUID().toString();
                    sessions.put(answer, user);
                } else {
                    status = 401;
                    answer = "wrong user or password";
                }
            } catch (org.json.JSONException e) {
                status = 400;
                answer = e.getMessage();
            }
            byte[] bytes = answer.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        http.start();
    }

    public String address() {
        return "http://" + http.getAddress().getHostString() + ":" + http.getAddress().getPort();
    }

    public void close() {
        http.stop(0);
    }
}
