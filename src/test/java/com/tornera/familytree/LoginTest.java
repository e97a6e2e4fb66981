/*
 * Robolectric tests fill in the LoginActivity form, press log in, and then check the settings, the
 * Users rows, the files left behind and the next activity started. The first login sends the
 * family code. Later logins hide that field, and after offline is called they compare against the
 * local Users row instead of the server. The login helper types and clicks, and
 * assertOpensMainFromLogin then waits for the activity to finish and checks that MainActivity was
 * started with fromlogin set to True.
 */
package com.tornera.familytree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

/** Jobs 1 and 2: first login with the family code, returning login online and offline. */
public class LoginTest extends AppTestBase {

    /**
     * Builds a fresh activity on each call. A null code skips the family code field, which later
     * logins hide.
     */
    private LoginActivity login(String code, String user, String password, boolean save) {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        if (code != null) type(a, R.id.edcocode, code);
        type(a, R.id.username, user);
        type(a, R.id.password, password);
        ((CheckBox) a.findViewById(R.id.chksaveup)).setChecked(save);
        click(a, R.id.buttonLogIn);
        return a;
    }

    private void assertOpensMainFromLogin(LoginActivity a) {
        // Login completes asynchronously, so finishing is the sign that the next activity was
        // started.
        waitFor(a::isFinishing);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("True", next.getStringExtra("fromlogin"));
    }

    @Test
    public void firstLoginStoresTheFamilySettingsAndOpensTheMenu() {
        // All spaces are removed from the family code, so " DEMO FAM " is stored as DEMOFAM, and
        // the user name is trimmed.
        LoginActivity a = login(" DEMO FAM ", "9800000001 ", "admin123", false);   // the keyboard's trailing space
        assertOpensMainFromLogin(a);
        assertEquals("1", getSetting("web_co_id"));
        assertEquals("DEMOFAM", getSetting("web_CoCode"));
        assertEquals("Thomas Family", getSetting("Company_Name"));
        assertEquals("2", getSetting("mem_id"));
        assertEquals("George Joseph", getSetting("mem_name"));
        assertEquals("1", getSetting("user_group"));
        assertEquals("FAM", getSetting("app_type"));
        // the user is kept trimmed, the password only as a salted hash
        assertEquals("1", query("select USER_GROUP from Users where USER_NAME=?", "9800000001"));
        // A LIKE search for the plain password finds no row, so no stored value contains it.
        assertNull(query("select _id from Users where PASSWORD like ?", "%admin123%"));
        assertTrue(new File(app.getFilesDir(), "loginInfo.log").exists());
    }

    @Test
    public void firstLoginRefusesMissingFieldsAndWrongPassword() {
        // Each attempt leaves one field empty and reads that field's error, with no server answer
        // needed.
        LoginActivity a = login("DEMOFAM", "", "x", false);
        assertEquals("Mobile / email Required", error(a, R.id.username));
        a = login("DEMOFAM", "9800000001", "", false);
        assertEquals("Password Required", error(a, R.id.password));
        a = login("", "9800000001", "admin123", false);
        assertEquals("Family Code Required", error(a, R.id.edcocode));
        assertEquals("Please Enter Family code", snackbar(a));

        a = login("DEMOFAM", "9800000001", "wrong", false);
        LoginActivity wrong = a;
        // The button is enabled again once the server has answered, and the test waits on that
        // before reading the snackbar.
        waitFor(() -> wrong.findViewById(R.id.buttonLogIn).isEnabled());
        assertEquals("Login Failed : Error: Invalid User or Password\n contact Admin", snackbar(a));
        assertFalse(a.isFinishing());
        // A failed attempt writes no First_Login setting.
        assertNull(query("select * from settings where set_name='First_Login'"));
    }

    @Test
    public void returningLoginChecksOnlineWithTheStoredCodeAndOfflineLocally() {
        // With Save checked, the user and password are kept for the next start.
        assertOpensMainFromLogin(login("DEMOFAM", "tom@example.org", "tom123", true));

        // the next start: the saved fields are filled in, the code field is hidden
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("Login", text(a, R.id.buttonLogIn));
        assertEquals(View.GONE, a.findViewById(R.id.edcocode).getVisibility());
        assertEquals("tom@example.org", text(a, R.id.username));
        assertEquals("tom123", text(a, R.id.password));
        assertTrue(((CheckBox) a.findViewById(R.id.chksaveup)).isChecked());
        click(a, R.id.buttonLogIn);
        assertOpensMainFromLogin(a);
        // mem_id now holds this user's member id, replacing the earlier value.
        assertEquals("4", getSetting("mem_id"));

        // a password changed on the server is refused online
        a = login(null, "tom@example.org", "tom-old", false);
        LoginActivity online = a;
        waitFor(() -> online.findViewById(R.id.buttonLogIn).isEnabled());
        assertEquals("Login Failed : Error: Invalid User or Password\n contact Admin", snackbar(a));

        // Offline, the password is checked against the local Users row. A wrong one puts an error
        // on the password field, and the user name matches regardless of case.
        offline();
        a = login(null, "tom@example.org", "bad", false);
        assertEquals("please check", error(a, R.id.password));
        assertFalse(a.isFinishing());
        a = login(null, "TOM@example.org", "tom123", false);
        // The offline success is checked without waitFor, right after the click.
        assertTrue(a.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // unchecked "Save" removes the saved fields
        assertFalse(new File(app.getFilesDir(), "usersave.log").exists());

        // a row stored in plain text before passwords were hashed still logs in, and is hashed then
        db.getWritableDatabase().execSQL("update Users set PASSWORD='tom123'");
        // The plain-text password matches and is then replaced, so no row contains it afterwards.
        assertTrue(login(null, "tom@example.org", "tom123", false).isFinishing());
        assertNull(query("select _id from Users where PASSWORD like ?", "%tom123%"));
    }
}
