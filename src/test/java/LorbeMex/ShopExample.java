/*
 * Example run against the local ShopServer. Two users are registered, then Maria logs in and syncs
 * an offline log that creates one list with two items, and Joan is invited to the list. It then
 * prints the SQL to run on the phone, the list's members, and Maria's lists with their items.
 */
package LorbeMex;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import shopserver.ShopServer;

// L'exemple del README (mvn -B test -Dtest=ShopExample): el que fa una app amb la llibreria, contra el servidor de stubs/
@RunWith(RobolectricTestRunner.class)
public class ShopExample {

    @Test
    public void run() throws Exception {
        ShopServer.start();
        ShopApp app = new ShopApp();
        app.register("Maria", "1234", "maria@example.org");
        int joan = app.register("Joan", "5678", "joan@example.org").getId();
        // Maria logs in here so that the sync and the invite below run as her.
        app.login("maria@example.org", "1234");

        //El registre offline: una llista nova amb dos objectes
        ArrayList<JSONObject> changes = new ArrayList<JSONObject>();
        changes.add(new JSONObject().put("idLog", 1).put("idAction", 2).put("oldId", 1).put("name", "Dissabte"));
        // Both items point at the list by oldList 1, the list's local id in this same log. The
        // items' own oldIds 1 and 2 are local item ids, kept apart from the list's id.
        changes.add(new JSONObject().put("idLog", 2).put("idAction", 4).put("oldId", 1).put("oldList", 1).put("name", "Pa").put("preu", 1.2));
        changes.add(new JSONObject().put("idLog", 3).put("idAction", 4).put("oldId", 2).put("oldList", 1).put("name", "Llet").put("preu", 0.95));
        JSONObject res = app.getChanges("0", changes);
        System.out.println("SQL to run on the phone:");
        for (Object sql : (ArrayList<?>) res.get("sql")) System.out.println("  " + sql);

        // The first actionResults entry answers the list entry, so its newId is the list's server
        // id.
        int list = res.getJSONObject("response").getJSONArray("actionResults").getJSONObject(0).getInt("newId");
        ArrayList<Integer> invited = new ArrayList<Integer>();
        invited.add(joan);
        app.inviteUsers(invited, list);
        System.out.println("Members of list " + list + ": " + app.getUsersInList(list));

        // Logging in again returns the user together with her lists and their items.
        ShopUser user = app.login("maria@example.org", "1234");
        System.out.println("Lists of " + user.getName() + ":");
        for (ShopLlista llista : user.getLlistesUser()) {
            System.out.println("  " + llista.getId() + " " + llista.getName() + ", admin " + llista.getAdmin());
            for (ShopItem item : llista.getItems()) System.out.println("    " + item.getName() + " " + item.getPreu() + " (" + item.getDate() + ")");
        }
    }
}
