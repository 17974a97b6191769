package LorbeMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShopAppTest {

    @Test
    public void editListRejectsUnknownAction() {
        ShopApp app = new ShopApp();
        app.login(new ShopUser("Anna", 1), new TreeMap<Integer, Integer>(), new TreeMap<Integer, Integer>());
        try {
            app.EditList(2, "Nova", 7);
            fail("an action other than 0 or 1 must be refused");
        } catch (CoreException e) {
            assertEquals("Action incorrect", e.getMessage());
            assertEquals(30, e.getCode());
        }
    }
}
