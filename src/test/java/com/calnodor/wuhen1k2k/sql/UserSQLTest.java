/*
 * Exercises the user table through the UserSQL singleton: inserts, nick updates and deletes each
 * report whether a row changed, and selectAll reflects every step. App.reset runs first so that
 * rows left by other tests cannot change the counts, and the steps run in order because each one
 * relies on the rows left by the steps before it.
 */
package com.calnodor.wuhen1k2k.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calnodor.wuhen1k2k.App;
import com.calnodor.wuhen1k2k.BaseApplication;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserSQLTest {

    @Test
    public void eachChangeSaysWhetherARowChanged() throws Exception {
        App.reset();
        UserSQL users = UserSQL.getInstance(BaseApplication.getContext());
        assertTrue(users.insertUser("1", "alice", "Alice", "pw", true));
        // The pause keeps the two inserts apart in time, so the order of selectAll is fixed and
        // alice lands at index 1.
        Thread.sleep(5);
        assertTrue(users.insertUser("2", "bob", "Bob", null, false));
        // A null user name is refused, so only two rows exist.
        assertFalse(users.insertUser("3", null, "Nobody", "pw", false));

        assertTrue(users.upNick("alice", "Alicia"));
        assertFalse(users.upNick("carol", "Carol"));
        JSONArray all = users.selectAll();
        assertEquals(2, all.length());
        // Bob was inserted later and is listed first, which leaves alice at index 1.
        JSONObject alice = all.getJSONObject(1);
        assertEquals("Alicia", alice.getString("userNick"));
        assertTrue(alice.getBoolean("isRemember"));

        assertTrue(users.deleteUserForID("1"));
        assertFalse(users.deleteUserForID("1"));
        assertTrue(users.deleteUserForName("bob"));
        assertFalse(users.deleteUserForName("bob"));
        assertEquals(0, users.selectAll().length());
    }
}
