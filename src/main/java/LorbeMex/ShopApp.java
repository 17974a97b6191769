/*
 * Client for a shopping-list service. Each public call builds a key-sorted parameter map and sends
 * it through the private connection helper to a named server script. It turns the JSON reply into
 * ShopUser data or a JSON array, or only checks it for errors. login and register set the current
 * user, and most other calls read that user's id, so one of the login methods must run first.
 * getChanges also builds local database statements from the server's action results and records id
 * pairs in two maps that persist across calls.
 */
package LorbeMex;

import java.util.ArrayList;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopApp {
    private ShopUser user;
    private CoreConnection connection;
    private static final String version = "1.0";

    //Per temes de sincronització
    private TreeMap<Integer, Integer> idListMap;
    /**
     * Both maps go from new server id to old local id, for lists and items respectively, and are
     * filled by parseChanges.
     */
    private TreeMap<Integer, Integer> idItemMap;

    public ShopApp() {
        connection = new CoreConnection();
        idListMap = new TreeMap<Integer, Integer>();
        idItemMap = new TreeMap<Integer, Integer>();
    }
    /**
     * true targets the "/Development/" path; otherwise this uses "/Stable/", like the no-argument
     * constructor.
     */
    public ShopApp(boolean development) {
        //true per utilitzar desenvolupament
        if (development) connection = new CoreConnection(true);
        else connection = new CoreConnection();
        idListMap = new TreeMap<Integer, Integer>();
        idItemMap = new TreeMap<Integer, Integer>();
    }

    public ShopUser getUser() {
        return user;
    }


    public CoreConnection getConnection() {
        return connection;
    }

    /**
     * The user is replaced only after the reply's "user" object parses fully; a missing field
     * throws, is wrapped as CoreException, and leaves the previous user in place.
     */
    public ShopUser login(String accName, String pass)throws CoreException {
        TreeMap<String, Object> param = new TreeMap<String, Object>();
        param.put("accName", accName);
        param.put("password", pass);
        try {
            JSONObject response = connection("f_login", param);
            user = new ShopUser(response);
            return user;
        } catch (JSONException e) {
            throw new CoreException(e.getMessage());
        }
    }

    public ShopUser register(String userName, String pass, String accName) throws CoreException {
        TreeMap<String, Object> param = new TreeMap<String, Object>();
        param.put("userName", userName);
        param.put("password", pass);
        param.put("accName", accName);
        try {
            JSONObject response = connection("f_register", param);
            this.user = new ShopUser(response);

            return this.user;
        } catch (JSONException e) {
            throw new CoreException(e.getMessage());
        }
    }


    /**
     * Returns {"response": raw reply, "sql": statements}; the statements are only built here, for
     * the caller to run on its local store.
     */
    public JSONObject getChanges(String lastFetch, ArrayList<JSONObject> changes) throws CoreException {
        TreeMap<String, Object> param = new TreeMap<String, Object>();
        JSONObject res = new JSONObject();
        param.put("user", user.getId());
        param.put("lastFetch", lastFetch);
        param.put("changes", changes);
        try {
            JSONObject response = connection("f_getChanges", param);
            res.put("response", response);
            ArrayList<String> result = parseChanges(response);
            res.put("sql", result);
            return res;
        } catch (JSONException e) {
            throw new CoreException(e.getMessage());
        }
    }

    /**
     * The "a" field selects the operation inside the shared f_list script, and the reply is only
     * checked for its error code.
     */
    public void exitList(int idList) throws CoreException {
        TreeMap<String, Object> param = new TreeMap<String, Object>();
        param.put("idUser", user.getId());
        param.put("idLlista", idList);
        param.put("a", "exit");
        connection("f_list", param);
    }

    public void inviteUsers(ArrayList<Integer> idUsers, int idList) throws CoreException {
        TreeMap<String, Object> param = new TreeMap<String, Object>();
        param.put("idUser", user.getId());
        param.put("idLlista", idList);
        param.put("a", "invite");
        // The list is sent as its toString text, e.g. [4, 7] URL-encoded.
        param.put("usersInvited", idUsers);
        connection("f_list", param);
    }

    public void kickUser(int idKicked, int idList) throws CoreException {
        TreeMap<String, Object> param = new TreeMap<String, Object>();
        param.put("idUser", user.getId());
        param.put("idLlista", idList);
        param.put("a", "kick");
        param.put("idKicked", idKicked);
        connection("f_list", param);
    }

    public void changeListAdmin(int idNewAdmin, int idList) throws CoreException {
        TreeMap<String, Object> param = new TreeMap<String, Object>();
        param.put("idUser", user.getId());
        param.put("idLlista", idList);
        param.put("a", "change");
        param.put("idNewAdmin", idNewAdmin);
        connection("f_list", param);
    }

    public JSONArray getUsersInList(int idList) throws CoreException {
        TreeMap<String, Object> param = new TreeMap<String, Object>();
        param.put("idUser", user.getId());
        param.put("idLlista", idList);
        param.put("a", "getUsers");
        try {
            JSONObject response = connection("f_list", param);
            return response.getJSONArray("users");
        } catch (JSONException e) {
           throw new CoreException(e.getMessage());
        }
    }

    /**
     * Sends only accName, so it needs no logged-in user; the reply must have the same "user" shape
     * as login.
     */
    public ShopUser searchUser(String mail) throws CoreException {
        TreeMap<String, Object> param = new TreeMap<String, Object>();
        param.put("accName", mail);
        try {
            JSONObject response = connection("f_user", param);
            return new ShopUser(response);
        } catch (JSONException e) {
            throw new CoreException(e.getMessage());
        }
    }

    /**
     * Calls that read user.getId() throw NullPointerException until a login runs again; the id
     * maps are kept.
     */
    public void logout() {
        user = null;
    }

    /**
     * Restores a session without contacting the server; the maps are kept by reference, so
     * parseChanges updates the caller's objects.
     */
    public void login(ShopUser user, TreeMap<Integer, Integer> idListMap, TreeMap<Integer, Integer> idItemMap) {
        this.user = user;
        this.idListMap = idListMap;
        this.idItemMap = idItemMap;
    }

    /**
     * 0 renames and 1 changes the picture; any other value throws code 30 before a request is
     * sent.
     */
    public void EditList(int action, String value, int idList) throws CoreException {
        TreeMap<String, Object> param = new TreeMap<String, Object>();
        param.put("a", "edit");
        param.put("idUser", user.getId());
        param.put("idLlista", idList);
        //Opcions per editar la llista
        switch (action) {
            case 0:
                param.put("action","chName");
                param.put("name",value);
                break;
            case 1:
                param.put("action","chPicture");
                param.put("picture",value);
                break;
            default:
                throw new CoreException("Action incorrect", 30);
        }
        connection("f_list", param);
    }

    private JSONObject connection(String script, TreeMap<String, Object> param) throws CoreException {
        try {
            JSONObject response = connection.connectPOST(script, param);
            //Si la connexió falla, "error" porta el missatge i no un codi
            int err = response.optInt("error", -1);
            if (err == -1) throw new CoreException(response.getString("error"));
            if (err != 0) {
                throw new CoreException(response.getString("message"), err);
            }
            return response;
        } catch (JSONException e) {
            throw new CoreException(e.getMessage());
        }
    }

    /**
     * For a successful action, idAction 2 or 4 rewrites the id row and drops the offline log, 5 or
     * 6 only drops the log, and other ids add nothing. A failed action clears nameBoughtUser on
     * the item with oldId and drops its log.
     */
    private ArrayList<String> parseChanges(JSONObject changes) throws JSONException {
        ArrayList<String> result = new ArrayList<String>();
        JSONArray actionResults = changes.getJSONArray("actionResults");
        for (int i = 0; i < actionResults.length(); i++) {
            JSONObject act = actionResults.getJSONObject(i);
            // The code sits in a nested object's own "error" field; any missing key throws
            // JSONException and aborts the whole parse.
            if (act.getJSONObject("error").getInt("error") == 0) {
                String update;
                switch (act.getInt("idAction")) {
                    case 2:
                        // e.g. {"idAction":2,"newId":57,"oldId":3,"idLog":9} adds this UPDATE with
                        // 57 and 3 plus "DELETE FROM offlinelogs WHERE idLog=9", and maps 57 to 3.
                        update = "UPDATE localserverid SET idServer=" + act.getInt("newId") + " WHERE idLocal=" + act.getInt("oldId") + " AND relation='LIST'";
                        result.add(update);
                        update = "DELETE FROM offlinelogs WHERE idLog=" + act.getInt("idLog");
                        result.add(update);
                        idListMap.put(act.getInt("newId"), act.getInt("oldId"));
                        break;
                    case 4:
                        update = "UPDATE localserverid SET idServer=" + act.getInt("newId") + " WHERE idLocal=" + act.getInt("oldId") + " AND relation='OBJECT'";
                        result.add(update);
                        update = "DELETE FROM offlinelogs WHERE idLog=" + act.getInt("idLog");
                        result.add(update);
                        idItemMap.put(act.getInt("newId"), act.getInt("oldId"));
                        break;
                    case 5:
                        update = "DELETE FROM offlinelogs WHERE idLog=" + act.getInt("idLog");
                        result.add(update);
                        break;
                    case 6:
                        update = "DELETE FROM offlinelogs WHERE idLog=" + act.getInt("idLog");
                        result.add(update);
                        break;
                    default: break;
                }
            } else {
                String update = "UPDATE objects SET nameBoughtUser=NULL WHERE idItem=" + act.getInt("oldId");
                result.add(update);
                update = "DELETE FROM offlinelogs WHERE idLog=" + act.getInt("idLog");
                result.add(update);
            }
        }

        return result;
    }




}
