/*
 * ShopServer: a small working replacement of the shopping-list PHP server, which can't be had here. The tests and
 * the example start it in their own JVM on the port of the shop.server setting. It answers any path ending in
 * /Stable/<script>.php or /Development/<script>.php, keeps the two deployments' data apart, in memory.
 *
 * Request: a POST body &key=value&..., each value URL-encoded UTF-8; a list value arrives as JSON array text.
 * Reply: one JSON object, "error": 0 on success, else a non-zero "error" and a "message".
 *   f_register (userName, password, accName), f_login (accName, password), f_user (accName):
 *     {"user": {"id", "userName"}}
 */
package shopserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopServer {

    private static final Pattern PATH = Pattern.compile(".*/(Stable|Development)/(\\w+)\\.php");
    private static final Map<String, ShopServer> deployments = new HashMap<>();
    private static HttpServer server;

    private final Map<String, JSONObject> accounts = new HashMap<>();
    private int lastId;

    /** Starts the server once, on 127.0.0.1 and the port that the shop.server setting names. */
    public static synchronized void start() throws IOException {
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(System.getProperty("shop.server")).getPort()), 0);
        server.createContext("/", ShopServer::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher path = PATH.matcher(exchange.getRequestURI().getPath());
        JSONObject reply;
        try {
            if (!path.matches()) throw new Refused(9, "Unknown page");
            Map<String, String> param = new HashMap<>();
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) param.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            synchronized (deployments) {
                reply = deployments.computeIfAbsent(path.group(1), name -> new ShopServer()).answer(path.group(2), param).put("error", 0);
            }
        } catch (Exception e) {
            reply = error(e);
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private JSONObject answer(String script, Map<String, String> param) throws Exception {
        String accName = param.get("accName");
        switch (script) {
            case "f_register":
                if (accounts.containsKey(accName)) throw new Refused(1, "Account name already taken");
                accounts.put(accName, new JSONObject().put("id", ++lastId).put("userName", param.get("userName"))
                        .put("password", param.get("password")));
                return userReply(accName);
            case "f_login":
                if (!account(accName).getString("password").equals(param.get("password"))) throw new Refused(3, "Wrong password");
                return userReply(accName);
            case "f_user":
                return userReply(accName);
            default:
                throw new Refused(9, "Unknown page " + script);
        }
    }

    private JSONObject account(String accName) throws Refused {
        JSONObject user = accounts.get(accName);
        if (user == null) throw new Refused(2, "Unknown account " + accName);
        return user;
    }

    private JSONObject userReply(String accName) throws Exception {
        JSONObject user = account(accName);
        return new JSONObject().put("user", new JSONObject().put("id", user.get("id")).put("userName", user.get("userName")));
    }

    private static JSONObject error(Exception e) {
        try {
            return new JSONObject().put("error", e instanceof Refused ? ((Refused) e).code : 99).put("message", String.valueOf(e.getMessage()));
        } catch (JSONException never) {
            throw new IllegalStateException(never);
        }
    }

    private static class Refused extends Exception {
        final int code;

        Refused(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
