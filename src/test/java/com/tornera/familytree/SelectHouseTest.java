package com.tornera.familytree;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

/** Job 10: the house and parent picker. */
public class SelectHouseTest extends AppTestBase {

    private static String firstName(ListView list) {
        return ((TextView) rows(list).get(0).findViewById(R.id.AcName)).getText().toString();
    }

    @Test
    public void houseSearchReturnsTheChosenHouse() {
        signedIn("1", "FAM", "2", "1");
        download();
        SelectHouse s = start(SelectHouse.class, "Option", "HOUSE");
        ListView list = s.findViewById(R.id.listViewAccs);
        assertEquals(3, list.getCount());
        type(s, R.id.editTextSearch, "munnar");
        assertEquals(1, list.getCount());
        View row = rows(list).get(0);
        assertEquals("7 Ridge Lane\nMUNNAR\n1 7", ((TextView) row.findViewById(R.id.AcDesc)).getText().toString());
        list.performItemClick(row, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        Intent result = shadowOf(s).getResultIntent();
        assertEquals("3", result.getStringExtra("HouseID"));
        assertEquals("HILL TOP", result.getStringExtra("HouseName"));
        assertEquals("MUNNAR", result.getStringExtra("AreaName"));
    }

    @Test
    public void parentListReturnsTheMemberOrCancelsOnBack() {
        signedIn("1", "FAM", "2", "1");
        download();
        SelectHouse s = start(SelectHouse.class, "Option", "MEMBER");
        ListView list = s.findViewById(R.id.listViewAccs);
        assertEquals(8, list.getCount());
        type(s, R.id.editTextSearch, "9800000002");
        assertEquals("Anna Joseph", firstName(list));
        list.performItemClick(rows(list).get(0), 0, 0);
        assertEquals("3", shadowOf(s).getResultIntent().getStringExtra("MemID"));

        SelectHouse back = start(SelectHouse.class, "Option", "MEMBER");
        back.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
    }

    @Test
    public void wardParentListHasOnlyGroupLeaders() {
        signedIn("2", "VOT", "20", "1");
        download();
        SelectHouse s = start(SelectHouse.class, "Option", "MEMBER");
        ListView list = s.findViewById(R.id.listViewAccs);
        assertEquals(2, list.getCount());
        type(s, R.id.editTextSearch, "south");
        assertEquals(1, list.getCount());
        assertEquals("Latha Menon", firstName(list));
    }
}
