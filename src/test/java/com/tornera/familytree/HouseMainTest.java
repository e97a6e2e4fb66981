/*
 * Robolectric tests of HouseMain's download and house list, and of DownloadPhotoService, run
 * against the sync server that AppTestBase starts from stubs/seed.txt. Each test signs in through
 * settings and runs download(), which waits until the activity finishes. It then checks the toast,
 * the table rows and the stored times. The post helper sends edits straight to the server, so a
 * later download sees exactly those changes.
 */
package com.tornera.familytree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4, 5 and 12: the download after login, the house list, the photo download. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HouseMainTest extends AppTestBase {

    /**
     * Fields come as name and value pairs.
     */
    private String post(String endpoint, String... fields) throws Exception {
        JSONObject params = new JSONObject();
        for (int k = 0; k < fields.length; k += 2) params.put(fields[k], fields[k + 1]);
        return new Functions().PostToWeb(server.url() + "/" + endpoint, params);
    }

    @Test
    public void downloadBringsWhatChangedSinceTheLastOneAndStartsThePhotoDownload() throws Exception {
        signedIn("1", "FAM", "2", "1");
        download();
        // These are the seeded counts: 3 houses and 8 members, none deleted.
        assertEquals("Houses: 3 saved, 0 deleted\nMembers: 8 saved, 0 deleted", ShadowToast.getTextOfLatestToast());
        assertEquals("3", query("select count(*) from Houses"));
        assertEquals("8", query("select count(*) from Members"));
        assertEquals("George Joseph", query("select MEM_NAME from Members where _id=2"));
        assertEquals("1", query("select MASTER_ID from Members where _id=2"));
        // A clean download starts the photo service.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DownloadPhotoService.class.getName(), service.getComponent().getClassName());

        // changes made elsewhere; a local photo and a local-only edit
        ContentValues photo = new ContentValues();
        // Local changes made before the second download: they show that the merge keeps IMAGE1 and
        // leaves rows the server did not change alone.
        photo.put("IMAGE1", new byte[]{1, 2, 3});
        db.getWritableDatabase().update("Members", photo, "_id=4", null);
        db.getWritableDatabase().execSQL("update Houses set HOUSE_NAME='LOCAL NAME' where _id=3");
        // Four server changes follow: an edit, a new house, a member edit and a member delete,
        // giving the counts "Houses: 2 saved, 0 deleted" and "Members: 1 saved, 1 deleted".
        post("cl_post_houses.php", "comp_id", "1", "Action", "Edit", "RecID", "1", "HOUSE_NAME", "ROSE MANOR");
        post("cl_post_houses.php", "comp_id", "1", "Action", "New", "HOUSE_NAME", "NEW NEST", "HOUSE_ADD", "1 New Street");
        post("cl_post_members.php", "comp_id", "1", "Action", "Edit", "RecID", "4", "JOB_NAME", "Teacher");
        post("cl_post_members.php", "comp_id", "1", "Action", "Del", "RecID", "8");

        download();
        assertEquals("Houses: 2 saved, 0 deleted\nMembers: 1 saved, 1 deleted", ShadowToast.getTextOfLatestToast());
        assertEquals("ROSE MANOR", query("select HOUSE_NAME from Houses where _id=1"));
        assertEquals("1 New Street", query("select HOUSE_ADD from Houses where _id=13"));
        // House 3 did not change on the server, so the local edit survives.
        assertEquals("LOCAL NAME", query("select HOUSE_NAME from Houses where _id=3"));
        assertEquals("Teacher", query("select JOB_NAME from Members where _id=4"));
        // Length 3 shows that the local photo survived the update of member 4.
        assertEquals("3", query("select length(IMAGE1) from Members where _id=4"));
        assertNull(query("select MEM_NAME from Members where _id=8"));
        // Each time equals the newest row's LAST_UPD: the new house 13 and the deleted member 8,
        // so deletes move the time on too.
        assertEquals(server.row("house", 13).get("LAST_UPD"), getSetting("timehouses_local"));
        assertEquals(server.row("member", 8).get("LAST_UPD"), getSetting("timemembers_local"));

        download();
        // Nothing changed since the times were moved, so both tables report no changes.
        assertEquals("Houses: no changes\nMembers: no changes", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadReportsNoNetworkAndServerRefusal() {
        // Family 9 is not "0", so a request is made, and the expected text is the server's error
        // reply passed back through DownloadTable.
        signedIn("9", "FAM", "2", "1");
        download();
        assertEquals("Error : Invalid Family ID", ShadowToast.getTextOfLatestToast());
        // No photo service after an error.
        assertNull(shadowOf(app).getNextStartedService());
        offline();
        // Offline, onCreate toasts and finishes before any task starts.
        download();
        assertEquals("Please check your internet connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void photoServiceStoresChangedPhotosAndMovesTheTimeOn() throws Exception {
        signedIn("1", "FAM", "2", "1");
        download();
        // The service is built and its method called directly, so the photo download runs
        // synchronously.
        DownloadPhotoService service = Robolectric.buildService(DownloadPhotoService.class).create().get();
        assertEquals("Photo update Finished", service.DownloadPhotos(service));
        byte[] stored = image1("4");
        Bitmap photo = BitmapFactory.decodeByteArray(stored, 0, stored.length);
        // The stored blob must decode to a bitmap 64 pixels wide with the expected pixel colour.
        assertEquals(64, photo.getWidth());
        assertEquals(0xFF00897B, photo.getPixel(10, 10));
        String list = post("cl_getphotolist.php", "comp_id", "1", "PhotoTime", "0");
        // The stored photo time equals the server's photo_edit_time.
        assertEquals(new JSONArray(list).getJSONObject(0).getString("photo_edit_time"), getSetting("timephedit_local"));
        // A second run with nothing newer returns an empty string.
        assertEquals("", service.DownloadPhotos(service));   // nothing newer
    }

    @Test
    public void houseListSearchesOpensAndAddsHouses() {
        signedIn("1", "FAM", "2", "1");
        download();
        // Built with no extras, so it opens in list mode.
        ActivityController<HouseMain> c = Robolectric.buildActivity(HouseMain.class).setup();
        HouseMain a = c.get();
        ListView list = a.findViewById(R.id.listViewAccs);
        assertEquals(3, list.getCount());
        type(a, R.id.editTextSearch, "aluva");
        // Only one of the three houses matches the filter in any searched column.
        assertEquals(1, list.getCount());
        assertEquals("PALM HOUSE", ((android.widget.TextView) rows(list).get(0).findViewById(R.id.AcName)).getText().toString());
        shadowOf(list).performItemClick(0);
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(HouseMaster.class.getName(), open.getComponent().getClassName());
        assertEquals("View", open.getStringExtra("Action"));
        // The item click passes the row's _id.
        assertEquals("2", open.getStringExtra("RecID"));

        click(a, R.id.buttonAdd);
        assertEquals("New", shadowOf(a).getNextStartedActivity().getStringExtra("Action"));
        type(a, R.id.editTextSearch, "");
        db.getWritableDatabase().execSQL("delete from Houses where _id=3");
        // Pausing and resuming triggers onResume, which reloads without the deleted house.
        c.pause().resume();
        assertEquals(2, list.getCount());
        // Ordered by HOUSE_NAME, which puts house 2 before house 1.
        assertArrayEquals(new long[]{2, 1}, new long[]{list.getItemIdAtPosition(0), list.getItemIdAtPosition(1)});
    }
}
