/*
 * Robolectric tests drive the HouseMaster screen through its View and New actions and then check
 * the widgets, the local Houses table and the server's house rows. Each test calls signedIn first,
 * and all but the ward test also call download, so the screen reads settings and rows that already
 * exist. Saves run asynchronously, so the tests wait for text in tvMessage or for isFinishing
 * before they query anything. The ward test signs in with the VOT type, which makes both ward
 * fields required.
 */
package com.tornera.familytree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Job 6: a house record, its members, and its add, edit and delete rules. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HouseMasterTest extends AppTestBase {

    /**
     * Opens one Houses row in view mode. The row is named by its _id as a string extra, the same
     * _id that the query calls use.
     */
    private HouseMaster open(String recId) {
        return start(HouseMaster.class, "Action", "View", "RecID", recId);
    }

    /**
     * Reads the text of a TextView inside one list row. The cast fails if id names a view of
     * another type.
     */
    private static String row(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void viewShowsTheHouseAndItsMembers() {
        signedIn("1", "FAM", "2", "1");
        download();
        new DownloadPhotoService().DownloadPhotos(app);
        // Member 5 is the daughter shown fourth below. With AREANAME cleared, her description has
        // an empty area line, which is the blank between the two newlines asserted later.
        db.getWritableDatabase().execSQL("update Members set AREANAME=null where _id=5");   // a row the server sent without it
        HouseMaster a = open("1");
        assertEquals("ROSE VILLA", text(a, R.id.editTextHName));
        assertEquals("682001", text(a, R.id.editTextPin));
        // View mode disables the fields and hides Save. Pressing Edit is what lifts this read-only
        // state, as the next test shows.
        assertFalse(a.findViewById(R.id.editTextHName).isEnabled());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.buttonSaveAc).getVisibility());

        List<View> rows = rows(a.findViewById(R.id.listViewAccs));
        // Rows are filled in after the list appears. The test waits until the last checked row has
        // its parent text before it reads any row.
        waitFor(() -> row(rows.get(3), R.id.tvParent).length() > 0);
        assertEquals("Joseph Thomas", row(rows.get(0), R.id.MastName));
        assertEquals(View.VISIBLE, rows.get(0).findViewById(R.id.tvlife).getVisibility());
        assertEquals("S/o Joseph Thomas", row(rows.get(1), R.id.tvParent));
        assertEquals(View.INVISIBLE, rows.get(1).findViewById(R.id.tvlife).getVisibility());
        // The description joins house name, area and spouse with newlines. The spouse label stays
        // even when no name follows it, as the fourth row shows.
        assertEquals("ROSE VILLA\nKOCHI\nSpouse : Susan", row(rows.get(1), R.id.Desccription));
        assertEquals("Tom George", row(rows.get(2), R.id.MastName));
        // The photo arrives later than the text, so the test waits for a drawable rather than
        // checking at once. DownloadPhotos above runs before the screen opens.
        waitFor(() -> ((ImageView) rows.get(2).findViewById(R.id.imageviewphoto)).getDrawable() != null);
        assertEquals("D/o George Joseph", row(rows.get(3), R.id.tvParent));
        assertEquals("ROSE VILLA\n\nSpouse : ", row(rows.get(3), R.id.Desccription));
    }

    @Test
    public void adminAddsEditsAndDeletesThroughTheServer() {
        signedIn("1", "FAM", "2", "1");
        download();
        HouseMaster a = start(HouseMaster.class, "Action", "New");
        type(a, R.id.editTextHCode, "H04ABCDEF");   // the code keeps 6 characters, the filter mends the name and area
        type(a, R.id.editTextHName, "Lake & Shore (North)?");
        type(a, R.id.editTextAdd, "9 Shore Road");
        type(a, R.id.editTextArea, "kochi [east]");
        click(a, R.id.buttonSaveAc);
        waitFor(() -> text(a, R.id.tvMessage).startsWith("OK"));
        // The new house gets _id 13 both locally and on the server. The filter upper-cases the
        // text, turns & into a comma and brackets or parentheses into dashes, and drops the
        // question mark. For example, "Lake & Shore (North)?" becomes "LAKE , SHORE -NORTH-" and
        // "kochi [east]" becomes "KOCHI -EAST-".
        assertEquals("H04ABC|LAKE , SHORE -NORTH-|KOCHI -EAST-", query("select HOUSE_CODE||'|'||HOUSE_NAME||'|'||AREA_NAME from Houses where _id=13"));
        assertEquals("LAKE , SHORE -NORTH-", server.row("house", 13).get("HOUSE_NAME"));
        // After a New save the form is cleared and stays open. The edit path below finishes
        // instead.
        assertEquals("", text(a, R.id.editTextHName));

        // a recreate (a rotation) keeps the viewed record, so Save edits it
        HouseMaster e = launch(new Intent(app, HouseMaster.class).putExtra("Action", "View").putExtra("RecID", "2"), HouseMaster.class).recreate().get();
        // Edit is offered in view mode, and clicking it enables fields such as phone.
        assertEquals(View.VISIBLE, e.findViewById(R.id.buttonEdit).getVisibility());
        click(e, R.id.buttonEdit);
        assertTrue(e.findViewById(R.id.editTextPhone).isEnabled());
        type(e, R.id.editTextPhone, "0484999999");
        click(e, R.id.buttonSaveAc);   // its own code and name are no duplicates
        // An edit save finishes the activity, so isFinishing marks the end of the upload.
        waitFor(e::isFinishing);
        assertEquals("0484999999", query("select PHONE from Houses where _id=2"));
        assertEquals("0484999999", server.row("house", 2).get("PHONE"));

        HouseMaster d = open("3");
        // Delete first asks for confirmation. The positive button of the latest dialog confirms
        // it.
        click(d, R.id.buttonDel);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(d::isFinishing);
        assertNull(query("select _id from Houses where _id=3"));
        // The local row is removed, while the server keeps its row with IS_DELETED set.
        assertEquals("1", server.row("house", 3).get("IS_DELETED"));
    }

    @Test
    public void changesAreForAdminsOnly() {
        // The last signedIn argument differs from the admin tests. Edit, delete and a New save are
        // each answered with For Admins Only.
        signedIn("1", "FAM", "4", "0");
        download();
        HouseMaster a = open("2");
        click(a, R.id.buttonEdit);
        assertEquals("For Admins Only", snackbar(a));
        assertFalse(a.findViewById(R.id.editTextHName).isEnabled());
        click(a, R.id.buttonDel);
        // A refused delete opens no confirmation dialog.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        HouseMaster n = start(HouseMaster.class, "Action", "New");
        type(n, R.id.editTextHName, "X");
        type(n, R.id.editTextAdd, "Y");
        click(n, R.id.buttonSaveAc);
        assertEquals("For Admins Only", snackbar(n));
        // The count stays at the three downloaded houses, so the refused save wrote nothing.
        assertEquals("3", query("select count(*) from Houses"));
    }

    @Test
    public void saveRefusesMissingFieldsDuplicatesAndServerErrors() {
        signedIn("1", "FAM", "2", "1");
        download();
        HouseMaster a = start(HouseMaster.class, "Action", "New");
        // Each click reports only the first failing rule. The test therefore fixes one field per
        // click: name, then address, then duplicate name, then duplicate code.
        click(a, R.id.buttonSaveAc);
        assertEquals("Name is required", error(a, R.id.editTextHName));
        type(a, R.id.editTextHName, "palm house");   // compared upper-cased, as it is saved
        click(a, R.id.buttonSaveAc);
        assertEquals("Address is Required", error(a, R.id.editTextAdd));
        type(a, R.id.editTextAdd, "1 Road");
        click(a, R.id.buttonSaveAc);
        assertEquals("Already Exist :PALM HOUSE", error(a, R.id.editTextHName));
        type(a, R.id.editTextHName, "NEW");
        type(a, R.id.editTextHCode, "H01");
        click(a, R.id.buttonSaveAc);
        // A duplicate code is reported with the name of the house that already holds it; here H01
        // belongs to ROSE VILLA.
        assertEquals("Code Already Exist :ROSE VILLA", error(a, R.id.editTextHCode));

        // a house the server does not know
        db.getWritableDatabase().execSQL("insert into Houses (_id, HOUSE_NAME, HOUSE_ADD) values (99, 'GHOST', 'Nowhere')");
        // House 99 exists only in the local table. Local checks pass, but the server has no such
        // record.
        HouseMaster g = open("99");
        click(g, R.id.buttonEdit);
        type(g, R.id.editTextHName, "rose villa");
        click(g, R.id.buttonSaveAc);
        // Even in edit mode, a name belonging to another house is caught locally, and the
        // comparison is upper-cased.
        assertEquals("Already Exist :ROSE VILLA", error(g, R.id.editTextHName));
        // Keeping the house's own name is not a duplicate, so this save reaches the server.
        type(g, R.id.editTextHName, "GHOST");
        click(g, R.id.buttonSaveAc);
        waitFor(() -> text(g, R.id.tvMessage).length() > 0);
        assertEquals("Error : Record not found", text(g, R.id.tvMessage));
        // The server error is shown in tvMessage and the screen stays open with the typed data.
        assertFalse(g.isFinishing());
    }

    @Test
    public void wardHousesNeedBothWardNumbers() {
        // No download happens here. The VOT setting alone switches the form to ward fields, with
        // the house number field hinted Ward-2.
        signedIn("2", "VOT", "20", "1");
        HouseMaster a = start(HouseMaster.class, "Action", "New");
        assertEquals("Ward-2", ((TextView) a.findViewById(R.id.editTextHouseNo)).getHint().toString());
        type(a, R.id.editTextHName, "RED HOUSE");
        type(a, R.id.editTextAdd, "Hill Road");
        click(a, R.id.buttonSaveAc);
        assertEquals("Ward# Required", error(a, R.id.editTextWardNo));
        type(a, R.id.editTextWardNo, "7");
        click(a, R.id.buttonSaveAc);
        // The first ward number is checked before the second.
        assertEquals("Ward2# Required", error(a, R.id.editTextHouseNo));
        type(a, R.id.editTextHouseNo, "103");
        click(a, R.id.buttonSaveAc);
        waitFor(() -> text(a, R.id.tvMessage).startsWith("OK"));
        // The second ward number is sent as HOUSE_NO, while WARD_NO holds the first.
        assertEquals("103", server.row("house", 13).get("HOUSE_NO"));
        assertEquals("7", query("select WARD_NO from Houses where _id=13"));
    }
}
