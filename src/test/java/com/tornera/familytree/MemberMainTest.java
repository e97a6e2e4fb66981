/*
 * Robolectric tests start MemberMain with the ALL or TREE option over a downloaded family and read
 * the names in its list. In ALL mode the search box filters the rows, and a row click opens
 * MemberMaster for a result; the list is reloaded when that result comes back. In TREE mode a row
 * click replaces the list with that member's children, and back climbs one level at a time,
 * finishing only from the top. Add and Open act on the member whose children are shown.
 */
package com.tornera.familytree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/** Jobs 7 and 8: the member list and the family tree. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MemberMainTest extends AppTestBase {

    /**
     * Collects the MastName text of every row in list order, so the asserts check both which
     * members show and their order.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (View row : rows(list)) names.add(((TextView) row.findViewById(R.id.MastName)).getText().toString());
        return names;
    }

    @Test
    public void memberListSearchesOpensAndReloadsOnReturn() {
        signedIn("1", "FAM", "2", "1");
        download();
        new DownloadPhotoService().DownloadPhotos(app);
        MemberMain a = start(MemberMain.class, "Option", "ALL");
        ListView list = a.findViewById(R.id.listViewAccs);
        assertEquals(8, list.getCount());
        type(a, R.id.editTextSearch, "george");
        // The search matches george regardless of case and anywhere in the name, which gives the
        // three names containing it.
        assertEquals(List.of("George Joseph", "Rose George", "Tom George"), names(list));
        View tom = rows(list).get(2);
        assertTrue(((ImageView) tom.findViewById(R.id.imageviewphoto)).getDrawable() != null);
        // In this list tvParent shows the bare parent name, without the S/o or D/o prefix seen on
        // the house screen.
        assertEquals("George Joseph", ((TextView) tom.findViewById(R.id.tvParent)).getText().toString());
        assertEquals(View.INVISIBLE, tom.findViewById(R.id.tvlife).getVisibility());

        shadowOf(list).performItemClick(2);
        ShadowActivity.IntentForResult open = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MemberMaster.class.getName(), open.intent.getComponent().getClassName());
        assertEquals("View", open.intent.getStringExtra("Action"));
        // The third filtered row is Tom George, member 4, and he is passed as RecID.
        assertEquals("4", open.intent.getStringExtra("RecID"));
        // Member 5 is deleted before the result arrives, so the shrunken list shows a reload from
        // the database with the search still applied.
        db.getWritableDatabase().execSQL("delete from Members where _id=5");
        shadowOf(a).receiveResult(open.intent, Activity.RESULT_OK, new Intent().putExtra("From", "MM"));
        assertEquals(List.of("George Joseph", "Tom George"), names(list));

        click(a, R.id.buttonAdd);
        Intent add = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("New", add.getStringExtra("Action"));
        // From the ALL list a new member gets MasterID 0, and Open stays hidden.
        assertEquals("0", add.getStringExtra("MasterID"));
        assertEquals(View.GONE, a.findViewById(R.id.buttonOpen).getVisibility());
    }

    @Test
    public void treeWalksDownToChildrenAndBackUp() {
        signedIn("1", "FAM", "2", "1");
        download();
        MemberMain a = start(MemberMain.class, "Option", "TREE");
        ListView list = a.findViewById(R.id.listViewAccs);
        // The top level lists the two roots, and the first carries the life mark.
        assertEquals(List.of("Joseph Thomas", "Daniel Varghese"), names(list));
        assertEquals(View.VISIBLE, rows(list).get(0).findViewById(R.id.tvlife).getVisibility());

        shadowOf(list).performItemClick(0);
        assertEquals(List.of("George Joseph", "Anna Joseph"), names(list));
        assertEquals("Children of Joseph Thomas", text(a, R.id.tvTreeParent));
        shadowOf(list).performItemClick(0);
        // A second click goes one level further down, to Tom and Rose, so two levels are now
        // stacked.
        assertEquals(List.of("Tom George", "Rose George"), names(list));

        click(a, R.id.buttonOpen);
        Intent open = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("View", open.getStringExtra("Action"));
        // Open acts on the member whose children are shown, here George Joseph, member 2.
        assertEquals("2", open.getStringExtra("RecID"));

        a.onBackPressed();
        assertEquals(List.of("George Joseph", "Anna Joseph"), names(list));
        a.onBackPressed();
        assertEquals(List.of("Joseph Thomas", "Daniel Varghese"), names(list));
        // At the top level Open is hidden and back has not yet finished the activity.
        assertEquals(View.GONE, a.findViewById(R.id.buttonOpen).getVisibility());
        assertFalse(a.isFinishing());
        // Only a back press at the top level finishes the activity.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void addInTheTreeMakesAChildOfTheShownMember() {
        signedIn("1", "FAM", "2", "1");
        download();
        MemberMain a = start(MemberMain.class, "Option", "TREE");
        ListView list = a.findViewById(R.id.listViewAccs);
        shadowOf(list).performItemClick(1);     // Daniel Varghese
        click(a, R.id.buttonAdd);
        Intent add = shadowOf(a).getNextStartedActivityForResult().intent;
        // Daniel Varghese is member 7 and his children are now shown, so Add passes 7 as MasterID.
        assertEquals("7", add.getStringExtra("MasterID"));
        MemberMaster m = launch(add, MemberMaster.class).get();
        // MemberMaster shows the parent's name and keeps the parent's id in masterID.
        assertEquals("Daniel Varghese", text(m, R.id.editTextParent));
        assertEquals("7", m.masterID);
    }
}
