/*
 * JUnit tests, run under Robolectric, that drive ShopApp against the local ShopServer, which is
 * started once before the class. Each test makes fresh ShopApp instances and registers accounts
 * under names no other test uses, because the server keeps every account in memory for the life of
 * the JVM and refuses a repeated account name. Offline log entries are built with change and sent
 * through sync. Results are read back from the reply's response object or from its sql list.
 * Refused calls are checked by their exact message and numeric code through assertRefused.
 */
package LorbeMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class ShopAppTest {

    /**
     * Runs once before all the tests; ShopServer.start returns at once when the server is already
     * up, so ShopExample can also start it in the same JVM.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        ShopServer.start();
    }

    /**
     * Passes only if job throws a CoreException with exactly this message and code. The
     * AssertionError from fail is not a CoreException, so it escapes the catch and fails the test.
     */
    private static void assertRefused(String message, int code, Job job) {
        try {
            job.run();
            fail("expected CoreException: " + message);
        } catch (CoreException e) {
            assertEquals(message, e.getMessage());
            assertEquals(code, e.getCode());
        }
    }

    /**
     * Lets the lambdas given to assertRefused throw the checked CoreException, which a Runnable
     * could not do.
     */
    private interface Job {
        void run() throws CoreException;
    }

    // Una entrada del registre offline de l'app: idLog, idAction, oldId i parells camp, valor
    private static JSONObject change(int idLog, int idAction, int oldId, Object... fields) throws Exception {
        JSONObject change = new JSONObject().put("idLog", idLog).put("idAction", idAction).put("oldId", oldId);
        // Reads fields two at a time, key then value, so change(1, 2, 1, "name", "Llista") gives
        // idLog 1, idAction 2, oldId 1 and name Llista. An odd count throws
        // ArrayIndexOutOfBoundsException, and a key that is not a String throws
        // ClassCastException.
        for (int i = 0; i < fields.length; i += 2) change.put((String) fields[i], fields[i + 1]);
        return change;
    }

    /**
     * Sends the entries in argument order, copied into a modifiable ArrayList. Called with no
     * entries, it only fetches the lists changed since lastFetch.
     */
    private static JSONObject sync(ShopApp app, String lastFetch, JSONObject... changes) throws Exception {
        return app.getChanges(lastFetch, new ArrayList<JSONObject>(Arrays.asList(changes)));
    }

    /**
     * Creates one list through an action 2 entry and returns the server id, read from newId in the
     * first actionResults entry. Every call reuses idLog 1 and local id 1.
     */
    private static int newList(ShopApp app) throws Exception {
        JSONObject res = sync(app, "0", change(1, 2, 1, "name", "Llista"));
        return res.getJSONObject("response").getJSONArray("actionResults").getJSONObject(0).getInt("newId");
    }

    /**
     * Boxes the ids, in the given order, into the ArrayList<Integer> that inviteUsers takes.
     */
    private static ArrayList<Integer> ids(int... ids) {
        ArrayList<Integer> list = new ArrayList<Integer>();
        for (int id : ids) list.add(id);
        return list;
    }

    /**
     * Joins each entry's userName with one space, in array order, which is how members come out as
     * "Rita Quim". An empty array gives the empty string.
     */
    private static String names(JSONArray users) throws Exception {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < users.length(); i++) names.append(users.getJSONObject(i).getString("userName")).append(' ');
        return names.toString().trim();
    }

    @Test
    public void editListRejectsUnknownAction() {
        ShopApp app = new ShopApp();
        app.login(new ShopUser("Anna", 1), new TreeMap<Integer, Integer>(), new TreeMap<Integer, Integer>());
        // The login overload that takes a ShopUser and two maps is used here without any register.
        // EditList action 2 is expected to be refused with code 30, while actions 0 and 1 rename a
        // list and set its picture in editListChangesWhatTheNextSyncReturns.
        assertRefused("Action incorrect", 30, () -> app.EditList(2, "Nova", 7));
    }

    @Test
    public void registerThenLoginGivesTheSameUserAndLogoutDropsIt() throws Exception {
        ShopApp app = new ShopApp();
        ShopUser made = app.register("Anna", "pa55", "anna@login");
        // Logout is expected to clear getUser, and a later login by account name must give back
        // the id that register gave.
        app.logout();
        assertNull(app.getUser());
        ShopUser in = app.login("anna@login", "pa55");
        assertEquals(made.getId(), in.getId());
        assertEquals("Anna", in.getName());
        app.logout();
        assertNull(app.getUser());
    }

    @Test
    public void accountErrorsCarryTheServersMessageAndCode() throws Exception {
        ShopApp app = new ShopApp();
        app.register("Bernat", "secret", "bernat@errors");
        // The account name bernat@errors is reused on purpose: a second register with it is
        // refused with code 1 whatever the user name is.
        assertRefused("Account name already taken", 1, () -> app.register("Other", "x", "bernat@errors"));
        assertRefused("Wrong password", 3, () -> app.login("bernat@errors", "wrong"));
    }

    @Test
    public void searchUserFindsRegisteredUsersOnly() throws Exception {
        ShopApp app = new ShopApp();
        int id = app.register("Carla", "pw", "carla@search").getId();
        ShopUser found = app.searchUser("carla@search");
        assertEquals(id, found.getId());
        assertEquals("Carla", found.getName());
        assertRefused("Unknown account nobody@search", 2, () -> app.searchUser("nobody@search"));
    }

    @Test
    public void developmentAccountsAreNotStableAccounts() throws Exception {
        // An account made through ShopApp(true) is expected to stay unknown, with code 2, to an
        // app made with the no-argument constructor, even with the right password.
        new ShopApp(true).register("Dani", "pw", "dani@dev");
        ShopApp stable = new ShopApp();
        assertRefused("Unknown account dani@dev", 2, () -> stable.login("dani@dev", "pw"));
    }

    @Test
    public void getChangesSyncsNewListsAndItemsAndUndoesABuyOfABoughtItem() throws Exception {
        ShopApp other = new ShopApp();
        int otherId = other.register("Ona", "pw", "ona@sync").getId();
        ShopApp app = new ShopApp();
        int userId = app.register("Pau", "pw", "pau@sync").getId();
        // The list gets local id 11 and the item local id 21. The item names its list by oldList
        // 11, the local id of the list made earlier in the same call, because that list has no
        // server id yet.
        JSONObject res = sync(app, "0", change(1, 2, 11, "name", "Mercat", "picture", "m.png", "type", 1),
                change(2, 4, 21, "oldList", 11, "name", "Pa", "photo", "pa.png", "comment", "integral", "preu", 1.5));
        // Pau is in only this list, so it is the first entry of lists when fetching from 0.
        ShopLlista llista = new ShopLlista(res.getJSONObject("response").getJSONArray("lists").getJSONObject(0));
        ShopItem item = llista.getItems().get(0);
        // For each applied entry, in entry order, an UPDATE is expected that maps its local id to
        // the new server id, with relation LIST or OBJECT, followed by a DELETE of its log row.
        assertEquals(Arrays.asList(
                "UPDATE localserverid SET idServer=" + llista.getId() + " WHERE idLocal=11 AND relation='LIST'",
                "DELETE FROM offlinelogs WHERE idLog=1",
                "UPDATE localserverid SET idServer=" + item.getId() + " WHERE idLocal=21 AND relation='OBJECT'",
                "DELETE FROM offlinelogs WHERE idLog=2"), res.get("sql"));
        // The creator is expected to become the list's admin, and the new item is expected to be
        // unbought, with state 0, and owned by the creator.
        assertEquals("Mercat m.png 1 " + userId, llista.getName() + " " + llista.getPicture() + " " + llista.getType() + " " + llista.getAdmin());
        assertEquals("Pa pa.png integral 1.5 " + userId + " 0", item.getName() + " " + item.getPicture() + " " + item.getComment()
                + " " + item.getPreu() + " " + item.getOwner() + " " + item.getState());
        assertEquals(llista.getId(), item.getList());
        // getDate is expected as yyyy-MM-dd HH:mm:ss text, parsed in the default time zone, within
        // 60000 ms of the test's clock.
        long date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(item.getDate()).getTime();
        assertTrue(item.getDate(), Math.abs(System.currentTimeMillis() - date) < 60000);

        // Buying, action 5, makes no new id, so only the log row is expected to be deleted.
        res = sync(app, "0", change(3, 5, 21, "id", item.getId()));
        assertEquals(Arrays.asList("DELETE FROM offlinelogs WHERE idLog=3"), res.get("sql"));
        app.inviteUsers(ids(otherId), llista.getId());
        // Ona must be a member before she can act on the item. Her buy of the already bought item
        // fails with "Item already bought", yet her log row is still expected to be deleted and
        // her local item 41 reset to not bought.
        res = sync(other, "0", change(7, 5, 41, "id", item.getId()));
        assertEquals(Arrays.asList("UPDATE objects SET nameBoughtUser=NULL WHERE idItem=41", "DELETE FROM offlinelogs WHERE idLog=7"),
                res.get("sql"));
        assertEquals("Item already bought", res.getJSONObject("response").getJSONArray("actionResults")
                .getJSONObject(0).getJSONObject("error").getString("message"));
    }

    @Test
    public void loginGivesTheUsersListsAndRemoveLlistaTakesOneOut() throws Exception {
        ShopApp app = new ShopApp();
        app.register("Teo", "pw", "teo@lists");
        // The item's oldList 1 names the list made by the first entry of the same call.
        JSONObject res = sync(app, "0", change(1, 2, 1, "name", "Casa"), change(2, 4, 2, "oldList", 1, "name", "Llet"));
        JSONArray results = res.getJSONObject("response").getJSONArray("actionResults");
        int list = results.getJSONObject(0).getInt("newId");
        // Logging in again returns a fresh ShopUser whose lists, with their items, come from the
        // server.
        ShopUser user = app.login("teo@lists", "pw");
        assertEquals(results.getJSONObject(1).getInt("newId"), user.getLlista(list).getItems().get(0).getId());
        assertEquals(list, user.getLlistesUser().get(0).getId());
        // removeLlista takes the id as a String; the checks after it look only at the local
        // ShopUser.
        user.removeLlista(String.valueOf(list));
        assertNull(user.getLlista(list));
        assertTrue(user.getLlistesUser().isEmpty());
    }

    @Test
    public void onlyMembersUseAListAndOnlyItsAdminKicksOrHandsItOn() throws Exception {
        ShopApp guest = new ShopApp();
        int guestId = guest.register("Quim", "pw", "quim@members").getId();
        ShopApp admin = new ShopApp();
        int adminId = admin.register("Rita", "pw", "rita@members").getId();
        int list = newList(admin);
        // Before any invite the guest is not a member, so even reading the members is refused with
        // code 5 and this message.
        assertRefused("User " + guestId + " is not in list " + list, 5, () -> guest.getUsersInList(list));
        // One unknown id refuses the whole invite with code 4, and the message names that id.
        assertRefused("Unknown user 999999", 4, () -> admin.inviteUsers(ids(guestId, 999999), list));
        admin.inviteUsers(ids(guestId), list);
        // Members are expected in the order they joined, admin first.
        assertEquals("Rita Quim", names(guest.getUsersInList(list)));
        assertRefused("Only the admin may do that", 6, () -> guest.kickUser(adminId, list));
        admin.kickUser(guestId, list);
        assertEquals("Rita", names(admin.getUsersInList(list)));
        // The guest is invited back before the hand-over, because the new admin must be a member
        // of the list.
        admin.inviteUsers(ids(guestId), list);
        admin.changeListAdmin(guestId, list);
        // After the hand-over Rita is an ordinary member, so her kick is refused.
        assertRefused("Only the admin may do that", 6, () -> admin.kickUser(guestId, list));
        // Once Rita exits she cannot even read the members, while Quim stays as the only one.
        admin.exitList(list);
        assertRefused("User " + adminId + " is not in list " + list, 5, () -> admin.getUsersInList(list));
        assertEquals("Quim", names(guest.getUsersInList(list)));
    }

    @Test
    public void editListChangesWhatTheNextSyncReturns() throws Exception {
        ShopApp app = new ShopApp();
        app.register("Sara", "pw", "sara@edit");
        int list = newList(app);
        // Taken in Unix seconds before the edits, so the next sync from it returns the list the
        // edits touched.
        String since = String.valueOf(System.currentTimeMillis() / 1000);
        // Action 0 renames the list and action 1 sets its picture.
        app.EditList(0, "Festa", list);
        app.EditList(1, "festa.png", list);
        JSONArray lists = sync(app, since).getJSONObject("response").getJSONArray("lists");
        ShopLlista llista = new ShopLlista(lists.getJSONObject(0));
        assertEquals(list + " Festa festa.png", llista.getId() + " " + llista.getName() + " " + llista.getPicture());
    }
}
