/*
 * Robolectric tests open MemberMaster in New or View mode over downloaded data and check its
 * pickers, its save rules, its upload and who may change a record. A house or parent is chosen
 * either by running a real SelectHouse through pick, or by calling onActivityResult directly with
 * RESULT_HOUSE or RESULT_MEMBER. Saves run asynchronously, so save waits until the screen
 * finishes, as after an edit, or shows a message, as after a new save. The ward test uses the VOT
 * type, where the mobile field holds a serial that must be unique and date of birth is hidden.
 */
package com.tornera.familytree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Job 9: a member record, its pickers, its rules, and who may change it. */
public class MemberMasterTest extends AppTestBase {

    private MemberMaster open(String recId) {
        return start(MemberMaster.class, "Action", "View", "RecID", recId);
    }

    private MemberMaster newMember(String masterId) {
        return start(MemberMaster.class, "Action", "New", "MasterID", masterId);
    }

    /** Picks the row found by search in the SelectHouse that the button opens. */
    private void pick(MemberMaster m, int button, String search) {
        // The button starts SelectHouse for a result. The test builds that activity from the same
        // intent, so the extras set by MemberMaster reach it.
        click(m, button);
        ShadowActivity.IntentForResult req = shadowOf(m).getNextStartedActivityForResult();
        SelectHouse s = launch(req.intent, SelectHouse.class).get();
        type(s, R.id.editTextSearch, search);
        ListView list = s.findViewById(R.id.listViewAccs);
        // The first row after the search is clicked, and its result code and intent are handed
        // back to MemberMaster as though SelectHouse had returned.
        list.performItemClick(rows(list).get(0), 0, list.getItemIdAtPosition(0));
        shadowOf(m).receiveResult(req.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
    }

    private void save(MemberMaster m) {
        click(m, R.id.buttonSaveAc);
        // Either ending counts: a new save stays open with a message, and an edit save finishes.
        waitFor(() -> m.isFinishing() || text(m, R.id.tvMessage).length() > 0);
    }

    @Test
    public void adminAddsAMemberWithHouseParentAndBirthDate() {
        signedIn("1", "FAM", "2", "1");
        download();
        MemberMaster m = newMember("0");
        // In New mode the photo button is hidden. It is visible in view mode, as the edit test
        // shows.
        assertEquals(View.INVISIBLE, m.findViewById(R.id.buttonphoto1).getVisibility());
        pick(m, R.id.buttonselecthouse, "palm");
        assertEquals("PALM HOUSE", text(m, R.id.editTextHName));
        // The parent picker uses the same SelectHouse screen, searched by member name.
        pick(m, R.id.buttonselectparent, "anna");
        assertEquals("Anna Joseph", text(m, R.id.editTextParent));
        type(m, R.id.editTextMemName, "Maria Mathew");
        ((RadioButton) m.findViewById(R.id.RadioFemale)).setChecked(true);
        click(m, R.id.editTextDOB);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months count from zero, so month 4 is May. The date is shown as 06-05-2005 and stored as
        // 20050506.
        picker.updateDate(2005, 4, 6);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("06-05-2005", text(m, R.id.editTextDOB));
        save(m);

        assertEquals("OK, Uploaded Successfully", text(m, R.id.tvMessage));
        // Member 26 takes MASTER_ID 3 from Anna Joseph, and HOUSE_ID 2 with its HOUSENAME from
        // PALM HOUSE.
        assertEquals("Maria Mathew|3|2|PALM HOUSE|20050506|F",
                query("select MEM_NAME||'|'||MASTER_ID||'|'||HOUSE_ID||'|'||HOUSENAME||'|'||DOB||'|'||GENDER from Members where _id=26"));
        assertEquals("3", server.row("member", 26).get("MASTER_ID"));
        assertEquals("Maria Mathew", server.row("member", 26).get("MEM_NAME"));
        // After the save the name is cleared but the chosen parent stays.
        assertEquals("", text(m, R.id.editTextMemName));
        assertEquals("Anna Joseph", text(m, R.id.editTextParent));
    }

    @Test
    public void adminEditsAndDeletesAMember() {
        signedIn("1", "FAM", "2", "1");
        download();
        // a recreate (a rotation) keeps the viewed record, so Save edits it
        MemberMaster e = launch(new Intent(app, MemberMaster.class).putExtra("Action", "View").putExtra("RecID", "5"), MemberMaster.class).recreate().get();
        // In view mode the photo button is visible.
        assertEquals(View.VISIBLE, e.findViewById(R.id.buttonphoto1).getVisibility());
        assertEquals("Rose George", text(e, R.id.editTextMemName));
        // The stored birth date is shown day-month-year.
        assertEquals("10-02-1998", text(e, R.id.editTextDOB));
        assertEquals("George Joseph", text(e, R.id.editTextParent));
        assertFalse(e.findViewById(R.id.editTextEmail).isEnabled());
        click(e, R.id.buttonEdit);
        type(e, R.id.editTextEmail, "rose@example.org");
        save(e);
        // An edit save returns RESULT_OK to its caller. That is the result MemberMain reloads on.
        assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
        assertEquals("rose@example.org", query("select EMAIL from Members where _id=5"));
        assertEquals("rose@example.org", server.row("member", 5).get("EMAIL"));

        MemberMaster d = open("8");
        click(d, R.id.buttonDel);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(d::isFinishing);
        assertNull(query("select _id from Members where _id=8"));
        // The local row is removed, while the server row is kept and marked IS_DELETED.
        assertEquals("1", server.row("member", 8).get("IS_DELETED"));
    }

    @Test
    public void photoButtonOpensUploadphotoForTheMember() {
        signedIn("1", "FAM", "2", "1");
        download();
        MemberMaster m = open("4");
        click(m, R.id.buttonphoto1);
        Intent next = shadowOf(m).getNextStartedActivity();
        assertEquals(uploadphoto.class.getName(), next.getComponent().getClassName());
        // Uploadphoto receives the viewed member's id.
        assertEquals("4", next.getStringExtra("RecID"));
    }

    @Test
    public void saveRefusesMissingFieldsAndDuplicatesInAFamily() {
        signedIn("1", "FAM", "2", "1");
        download();
        MemberMaster m = newMember("0");
        // Each click stops at the first failing rule. The test supplies one field per click: name,
        // gender, house, parent and birth date, then the duplicate checks on name, mobile and
        // email.
        click(m, R.id.buttonSaveAc);
        assertEquals("Name is required", error(m, R.id.editTextMemName));
        type(m, R.id.editTextMemName, "Rose George");
        click(m, R.id.buttonSaveAc);
        assertEquals("Select Male / Female ", snackbar(m));
        ((RadioButton) m.findViewById(R.id.RadioFemale)).setChecked(true);
        click(m, R.id.buttonSaveAc);
        assertEquals("Select House", snackbar(m));
        // The request codes are called directly instead of going through SelectHouse. Parent 2 is
        // also the parent of the existing Rose George, so the same name counts as a duplicate.
        m.onActivityResult(MemberMaster.RESULT_HOUSE, Activity.RESULT_OK, new Intent().putExtra("HouseID", "1"));
        click(m, R.id.buttonSaveAc);
        assertEquals("Select Parent", snackbar(m));
        m.onActivityResult(MemberMaster.RESULT_MEMBER, Activity.RESULT_OK, new Intent().putExtra("MemID", "2"));
        click(m, R.id.buttonSaveAc);
        assertEquals("Birth Year is required", snackbar(m));
        // Typing a date fills the birth field without the picker.
        type(m, R.id.editTextDOB, "01-01-2010");
        click(m, R.id.buttonSaveAc);
        assertEquals("Already Exist :Rose George", snackbar(m));
        type(m, R.id.editTextMemName, "Rose Mary");
        type(m, R.id.editTextMobile, "9800000001");
        click(m, R.id.buttonSaveAc);
        // The duplicate message names the member who already holds that mobile number.
        assertEquals("Phone Already Exist :George Joseph", snackbar(m));
        type(m, R.id.editTextMobile, "");
        type(m, R.id.editTextEmail, "tom@example.org");
        click(m, R.id.buttonSaveAc);
        assertEquals("Email Already Exist :Tom George", snackbar(m));
        // None of the refused saves added a row; the count stays at the eight downloaded members.
        assertEquals("8", query("select count(*) from Members"));
    }

    @Test
    public void wardMembersNeedAUniqueSerialNumber() {
        signedIn("2", "VOT", "20", "1");
        download();
        // The MasterID extra carries 21 here, and the VOT type hides date of birth.
        MemberMaster m = newMember("21");
        assertEquals(View.GONE, m.findViewById(R.id.editTextDOB).getVisibility());
        type(m, R.id.editTextMemName, "Gopi Nair");
        ((RadioButton) m.findViewById(R.id.RadioMale)).setChecked(true);
        m.onActivityResult(MemberMaster.RESULT_HOUSE, Activity.RESULT_OK, new Intent().putExtra("HouseID", "11"));
        // Picking house 11 fills editTextIDNo with 7, which is saved as ID_NO.
        assertEquals("7", text(m, R.id.editTextIDNo));
        click(m, R.id.buttonSaveAc);
        // For this type the mobile field holds the serial number, so it is required.
        assertEquals("SL#  required", snackbar(m));
        type(m, R.id.editTextMobile, "1");
        click(m, R.id.buttonSaveAc);
        // Serial 1 is already used by Suresh Nair, while 4 is free.
        assertEquals("SL# Already Exist :Suresh Nair", snackbar(m));
        type(m, R.id.editTextMobile, "4");
        save(m);
        assertEquals("OK, Uploaded Successfully", text(m, R.id.tvMessage));
        // The new row is found by its serial in MOBILE and keeps MasterID 21 and the ID_NO filled
        // from the house.
        assertEquals("Gopi Nair|21|7|101", query("select MEM_NAME||'|'||MASTER_ID||'|'||ID_NO||'|'||BLOOD_GRP from Members where MOBILE='4'"));
    }

    @Test
    public void aMemberMayChangeRelativesOnly() {
        // With the non-admin flag, whether a member may be changed depends on how they relate to
        // the user's member 4.
        signedIn("1", "FAM", "4", "0");   // Tom George, grandson of Joseph Thomas
        download();
        MemberMaster cousin = open("6");   // Paul, son of Tom's aunt
        click(cousin, R.id.buttonEdit);
        // For a relative, Edit brings Save into view and the save reaches the server.
        assertEquals(View.VISIBLE, cousin.findViewById(R.id.buttonSaveAc).getVisibility());
        type(cousin, R.id.editTextJob, "Pilot");
        save(cousin);
        assertEquals("Pilot", server.row("member", 6).get("JOB_NAME"));

        MemberMaster stranger = open("8");   // Leo, of another family line
        click(stranger, R.id.buttonEdit);
        assertEquals("You are not authorized, Contact Admin", snackbar(stranger));
        // For Leo, Save stays hidden, and delete is refused with the same message.
        assertEquals(View.INVISIBLE, stranger.findViewById(R.id.buttonSaveAc).getVisibility());
        click(stranger, R.id.buttonDel);
        assertEquals("You are not authorized, Contact Admin", snackbar(stranger));

        // a member with no parent id, one whose parent is not on this device, and a user with no
        // member id, are refused
        db.getWritableDatabase().execSQL("update Members set MASTER_ID='' where _id=7");
        MemberMaster root = open("7");
        click(root, R.id.buttonEdit);
        assertEquals("You are not authorized, Contact Admin", snackbar(root));
        // Deleting member 7 leaves Leo's parent absent from the device.
        db.getWritableDatabase().execSQL("delete from Members where _id=7");
        MemberMaster orphan = open("8");
        click(orphan, R.id.buttonEdit);
        assertEquals("You are not authorized, Contact Admin", snackbar(orphan));
        // With mem_id empty, even the cousin allowed above is refused.
        setting("mem_id", "");
        MemberMaster nobody = open("6");
        click(nobody, R.id.buttonEdit);
        assertEquals("You are not authorized, Contact Admin", snackbar(nobody));
    }
}
