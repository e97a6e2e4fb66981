/*
 * Robolectric tests start MainActivity and check its header, its menu entries and the activity
 * each entry starts, for the FAM and VOT app types. The choose helper clicks the list row whose
 * label in the activity's menu array matches, then returns the intent started next, or null when
 * nothing was started. The summary helper fills the two-field ward dialog of the VOT Summary
 * entry, presses one of its buttons, and reads the message of the result dialog that follows.
 */
package com.tornera.familytree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Job 3, the main menu, and job 13, the ward summary. */
public class MainMenuTest extends AppTestBase {

    /**
     * List position i is taken to carry the label menu[i]. If no label matches, no row is clicked.
     */
    private Intent choose(MainActivity a, String label) {
        ListView menu = a.findViewById(R.id.gridmenu);
        for (int i = 0; i < menu.getCount(); i++) {
            if (a.menu[i].equals(label)) shadowOf(menu).performItemClick(i);
        }
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void familyMenuShowsTheHeaderAndRoutesEachEntry() {
        signedIn("1", "FAM", "2", "1");
        setting("Company_Name", "Thomas Family");
        setting("mem_name", "George Joseph");
        MainActivity a = start(MainActivity.class);
        assertEquals("Thomas Family", text(a, R.id.tvFamilyName));
        assertEquals("2", text(a, R.id.textViewuser));
        assertEquals("George Joseph", text(a, R.id.textViewmember));
        // The FAM menu has eight entries. Starting without fromlogin starts no other activity.
        assertEquals(8, ((ListView) a.findViewById(R.id.gridmenu)).getCount());
        assertNull(shadowOf(a).getNextStartedActivity());

        Intent i = choose(a, "Houses");
        assertEquals(HouseMain.class.getName(), i.getComponent().getClassName());
        // Houses opens HouseMain with no Option extra. Members and Family Tree both open
        // MemberMain and are told apart by ALL and TREE.
        assertNull(i.getStringExtra("Option"));
        i = choose(a, "Members");
        assertEquals(MemberMain.class.getName(), i.getComponent().getClassName());
        assertEquals("ALL", i.getStringExtra("Option"));
        i = choose(a, "Family Tree");
        assertEquals("TREE", i.getStringExtra("Option"));
        // Birth Days starts nothing and shows Work in Progress instead.
        assertNull(choose(a, "Birth Days"));
        assertEquals("Work in Progress", snackbar(a));

        a.onBackPressed();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Exit from App?", ((TextView) exit.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    }

    @Test
    public void fromLoginStartsTheDownloadWhenOnline() {
        signedIn("1", "FAM", "2", "1");
        // Coming from login while online, the menu starts HouseMain with AUTODOWN at once.
        // Offline, it starts nothing.
        Intent i = shadowOf(start(MainActivity.class, "fromlogin", "True")).getNextStartedActivity();
        assertEquals(HouseMain.class.getName(), i.getComponent().getClassName());
        assertEquals("AUTODOWN", i.getStringExtra("Option"));
        offline();
        assertNull(shadowOf(start(MainActivity.class, "fromlogin", "True")).getNextStartedActivity());
    }

    private String summary(MainActivity a, String ward1, String ward2, int button) {
        choose(a, "Summary");
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The two EditText views are taken in layout order, first ward then second ward.
        List<View> wards = find(ask.getWindow().getDecorView(), v -> v instanceof EditText);
        ((EditText) wards.get(0)).setText(ward1);
        ((EditText) wards.get(1)).setText(ward2);
        ask.getButton(button).performClick();
        // The result comes in a later dialog, so the wait is for an AlertDialog that is not the
        // question itself.
        waitFor(() -> ShadowDialog.getLatestDialog() != ask && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog result = (AlertDialog) ShadowDialog.getLatestDialog();
        return ((TextView) result.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void wardMenuEndsWithSummaryCountingMembersPerMaster() {
        signedIn("2", "VOT", "20", "1");
        download();
        MainActivity a = start(MainActivity.class);
        ListView menu = a.findViewById(R.id.gridmenu);
        // The VOT menu has five entries, with Summary last.
        assertEquals(5, menu.getCount());
        assertEquals("Summary", a.menu[4]);

        // Counts are given per master, in the order shown. Ward 7 alone keeps Ravi Kumar's 2,
        // second ward 201 alone keeps Latha Menon's 1, and both together match nobody, giving No
        // Data.
        assertEquals("Ravi Kumar : 2\nLatha Menon : 1\n", summary(a, "", "", DialogInterface.BUTTON_POSITIVE));
        assertEquals("Ravi Kumar : 2\n", summary(a, "7", "", DialogInterface.BUTTON_POSITIVE));
        assertEquals("Latha Menon : 1\n", summary(a, "", "201", DialogInterface.BUTTON_POSITIVE));
        assertEquals("No Data", summary(a, "7", "201", DialogInterface.BUTTON_POSITIVE));
        // "All" ignores what was typed
        assertEquals("Ravi Kumar : 2\nLatha Menon : 1\n", summary(a, "7", "", DialogInterface.BUTTON_NEGATIVE));
    }
}
