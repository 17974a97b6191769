package LorbeMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.TreeMap;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class ShopAppTest {

    @BeforeClass
    public static void startServer() throws Exception {
        ShopServer.start();
    }

    private static void assertRefused(String message, int code, Job job) {
        try {
            job.run();
            fail("expected CoreException: " + message);
        } catch (CoreException e) {
            assertEquals(message, e.getMessage());
            assertEquals(code, e.getCode());
        }
    }

    private interface Job {
        void run() throws CoreException;
    }

    @Test
    public void editListRejectsUnknownAction() {
        ShopApp app = new ShopApp();
        app.login(new ShopUser("Anna", 1), new TreeMap<Integer, Integer>(), new TreeMap<Integer, Integer>());
        assertRefused("Action incorrect", 30, () -> app.EditList(2, "Nova", 7));
    }

    @Test
    public void registerThenLoginGivesTheSameUserAndLogoutDropsIt() throws Exception {
        ShopApp app = new ShopApp();
        ShopUser made = app.register("Anna", "pa55", "anna@login");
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
        new ShopApp(true).register("Dani", "pw", "dani@dev");
        // SERVER de CoreConnection és estàtic: el darrer ShopApp creat tria el desplegament
        ShopApp stable = new ShopApp();
        assertRefused("Unknown account dani@dev", 2, () -> stable.login("dani@dev", "pw"));
    }
}
