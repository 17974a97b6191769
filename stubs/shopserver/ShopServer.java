/*
 * ShopServer: a small working replacement of the shopping-list PHP server, which can't be had here. The tests and
 * the example start it in their own JVM on the port of the shop.server setting. It answers any path ending in
 * /Stable/<script>.php or /Development/<script>.php, keeps the two deployments' data apart, in memory.
 *
 * Request: a POST body &key=value&..., each value URL-encoded UTF-8; a list value arrives as JSON array text.
 * Reply: one JSON object, "error": 0 on success, else a non-zero "error" and a "message".
 *   f_register (userName, password, accName), f_login (accName, password), f_user (accName):
 *     {"user": {"id", "userName", "lists"}}, lists as in f_getChanges: on f_login the user's, else [].
 *   f_list (idUser, idLlista, a): the caller must be a member of the list. a=exit; a=invite with usersInvited (ids);
 *     a=kick with idKicked and a=change with idNewAdmin, by the admin only; a=getUsers replies "users": [{"id",
 *     "userName"}]; a=edit with action=chName and name, or action=chPicture and picture.
 *   f_getChanges (user, lastFetch, changes): applies the app's offline log entries in order. Each entry has idLog,
 *     idAction and oldId (the app's local id of the list or item), and by action:
 *       2, a new list: name, picture, type; its creator is its admin and first member.
 *       4, a new item: list (the server's id) or oldList (the oldId of a list created earlier in the same call),
 *          name, photo, comment, preu.
 *       5, buying an item, and 6, deleting one: id (the item's server id); an item bought or deleted can't be.
 *     Reply: "actionResults", one per entry {"idLog", "idAction", "oldId", "newId" (2 and 4), "error": {"error",
 *     "message"}}; "lists": the caller's lists changed since lastFetch (Unix seconds), with their items; "time":
 *     the server's time for the next lastFetch. A list's admin and an item's owner are user ids; bought and
 *     deleted are {} or {"id", "userName", "date"}; an item's state is 0, 1 when bought, 2 when deleted.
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
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopServer {

    private static final Pattern PATH = Pattern.compile(".*/(Stable|Development)/(\\w+)\\.php");
    private static final Map<String, ShopServer> deployments = new HashMap<>();
    private static HttpServer server;

    private final Map<String, JSONObject> accounts = new HashMap<>();
    private final Map<Integer, JSONObject> users = new HashMap<>(), lists = new LinkedHashMap<>(), items = new LinkedHashMap<>();
    private final Map<Integer, Set<Integer>> members = new HashMap<>();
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
            reply = deployments.computeIfAbsent(path.group(1), name -> new ShopServer()).answer(path.group(2), param).put("error", 0);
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
                JSONObject user = new JSONObject().put("id", ++lastId).put("userName", param.get("userName"))
                        .put("password", param.get("password"));
                accounts.put(accName, user);
                users.put(lastId, user);
                return userReply(accName, false);
            case "f_login":
                if (!account(accName).getString("password").equals(param.get("password"))) throw new Refused(3, "Wrong password");
                return userReply(accName, true);
            case "f_user":
                return userReply(accName, false);
            case "f_list":
                return list(number(param, "idUser"), number(param, "idLlista"), param);
            case "f_getChanges":
                return changes(user(number(param, "user")), Long.parseLong(param.get("lastFetch")), new JSONArray(param.get("changes")));
            default:
                throw new Refused(9, "Unknown page " + script);
        }
    }

    private JSONObject list(int caller, int idList, Map<String, String> param) throws Exception {
        Set<Integer> in = membersOf(idList, caller);
        JSONObject list = lists.get(idList);
        boolean admin = list.getInt("admin") == caller;
        switch (String.valueOf(param.get("a"))) {
            case "exit":
                in.remove(caller);
                break;
            case "invite":
                JSONArray invited = new JSONArray(param.get("usersInvited"));
                for (int i = 0; i < invited.length(); i++) user(invited.getInt(i));
                for (int i = 0; i < invited.length(); i++) in.add(invited.getInt(i));
                break;
            case "kick":
                if (!admin) throw new Refused(6, "Only the admin may do that");
                membersOf(idList, number(param, "idKicked")).remove(number(param, "idKicked"));
                break;
            case "change":
                if (!admin) throw new Refused(6, "Only the admin may do that");
                membersOf(idList, number(param, "idNewAdmin"));
                list.put("admin", number(param, "idNewAdmin"));
                break;
            case "getUsers":
                JSONArray found = new JSONArray();
                for (int id : in) found.put(new JSONObject().put("id", id).put("userName", users.get(id).get("userName")));
                return new JSONObject().put("users", found);
            case "edit":
                if ("chName".equals(param.get("action"))) list.put("name", param.get("name"));
                else if ("chPicture".equals(param.get("action"))) list.put("picture", param.get("picture"));
                else throw new Refused(9, "Unknown edit " + param.get("action"));
                break;
            default:
                throw new Refused(9, "Unknown action " + param.get("a"));
        }
        list.put("date", now());
        return new JSONObject();
    }

    private JSONObject changes(JSONObject caller, long lastFetch, JSONArray changes) throws Exception {
        int me = caller.getInt("id");
        Map<Integer, Integer> madeLists = new HashMap<>();
        JSONArray results = new JSONArray();
        for (int i = 0; i < changes.length(); i++) {
            JSONObject change = changes.getJSONObject(i);
            JSONObject result = new JSONObject().put("idLog", change.getInt("idLog")).put("idAction", change.getInt("idAction"))
                    .put("oldId", change.getInt("oldId")).put("error", new JSONObject().put("error", 0));
            try {
                switch (change.getInt("idAction")) {
                    case 2:
                        lists.put(++lastId, new JSONObject().put("name", change.getString("name")).put("id", lastId)
                                .put("picture", change.optString("picture")).put("date", now()).put("admin", me).put("type", change.optInt("type")));
                        members.put(lastId, new LinkedHashSet<>(Set.of(me)));
                        madeLists.put(change.getInt("oldId"), lastId);
                        result.put("newId", lastId);
                        break;
                    case 4:
                        int idList = change.has("oldList") ? madeLists.get(change.getInt("oldList")) : change.getInt("list");
                        membersOf(idList, me);
                        items.put(++lastId, new JSONObject().put("name", change.getString("name")).put("id", lastId)
                                .put("photo", change.optString("photo")).put("date", now()).put("state", 0).put("list", idList)
                                .put("deleted", new JSONObject()).put("comment", change.optString("comment"))
                                .put("preu", change.optDouble("preu", 0)).put("bought", new JSONObject()).put("owner", me));
                        lists.get(idList).put("date", now());
                        result.put("newId", lastId);
                        break;
                    case 5:
                    case 6:
                        JSONObject item = items.get(change.getInt("id"));
                        if (item == null) throw new Refused(7, "Unknown item " + change.getInt("id"));
                        membersOf(item.getInt("list"), me);
                        if (item.getJSONObject("bought").length() > 0) throw new Refused(8, "Item already bought");
                        if (item.getJSONObject("deleted").length() > 0) throw new Refused(8, "Item already deleted");
                        boolean buy = change.getInt("idAction") == 5;
                        item.put(buy ? "bought" : "deleted", new JSONObject().put("id", me).put("userName", caller.get("userName"))
                                .put("date", now())).put("state", buy ? 1 : 2);
                        lists.get(item.getInt("list")).put("date", now());
                        break;
                    default:
                        throw new Refused(9, "Unknown action " + change.getInt("idAction"));
                }
            } catch (Exception e) {
                result.put("error", error(e));
            }
            results.put(result);
        }
        return new JSONObject().put("actionResults", results).put("lists", listsOf(me, lastFetch)).put("time", now());
    }

    private JSONArray listsOf(int user, long since) throws JSONException {
        JSONArray found = new JSONArray();
        for (JSONObject list : lists.values()) {
            if (!members.get(list.getInt("id")).contains(user) || list.getLong("date") < since) continue;
            JSONArray its = new JSONArray();
            for (JSONObject item : items.values()) if (item.getInt("list") == list.getInt("id")) its.put(item);
            found.put(new JSONObject(list.toString()).put("items", its));
        }
        return found;
    }

    private Set<Integer> membersOf(int idList, int user) throws Refused {
        Set<Integer> in = members.get(idList);
        if (in == null || !in.contains(user)) throw new Refused(5, "User " + user + " is not in list " + idList);
        return in;
    }

    private JSONObject user(int id) throws Refused {
        JSONObject user = users.get(id);
        if (user == null) throw new Refused(4, "Unknown user " + id);
        return user;
    }

    private static int number(Map<String, String> param, String key) {
        return Integer.parseInt(param.get(key));
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private JSONObject account(String accName) throws Refused {
        JSONObject user = accounts.get(accName);
        if (user == null) throw new Refused(2, "Unknown account " + accName);
        return user;
    }

    private JSONObject userReply(String accName, boolean login) throws Exception {
        JSONObject user = account(accName);
        return new JSONObject().put("user", new JSONObject().put("id", user.get("id")).put("userName", user.get("userName"))
                .put("lists", login ? listsOf(user.getInt("id"), 0) : new JSONArray()));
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
