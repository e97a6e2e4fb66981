/*
 * Shows the local Houses table as a searchable list that opens HouseMaster to view or add a house,
 * or, when started with Option AUTODOWN, runs a background download instead of building the list.
 * DownloadAsync reads the server URL and family id from settings and calls DownloadTable for
 * Houses and then Members. Each call posts the time of its last download, merges the returned rows
 * in one transaction and moves that time on. The result is toasted, DownloadPhotoService is
 * started when neither table failed, and the activity finishes. In list mode, both the search
 * watcher and onResume call LoadHouses, which swaps in a fresh cursor.
 */
package com.tornera.familytree;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * List of the local houses with a search box. With Option=AUTODOWN it instead downloads the
 * family's houses and members changed since the last download, starts the photo download and
 * returns to the menu.
 */
public class HouseMain extends AppCompatActivity {
    DBHelper mydb;
    ListView HouseListView;
    EditText EdSearch;
    /**
     * Stays empty when no extra is given; only "AUTODOWN" changes the behaviour.
     */
    String Option = "";
    SimpleCursorAdapter ACAdapter;
    Functions myfunctions = new Functions();
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_house_main);
        mydb = new DBHelper(this);
        Bundle extras = getIntent().getExtras();
        if (extras != null) Option = extras.getString("Option", "");

        // In download mode the list views are never set up, so ACAdapter stays null; that is why
        // onResume checks it before LoadHouses.
        if (Option.equals("AUTODOWN")) {
            setTitle("Download");
            if (!myfunctions.isNetworkAvailable(this)) {
                Toast.makeText(this, "Please check your internet connection", Toast.LENGTH_LONG).show();
                // Offline, the activity closes at once with the toast and no download task is
                // created.
                finish();
            } else {
                new DownloadAsync().execute();
            }
            return;
        }

        setTitle("Houses");
        HouseListView = findViewById(R.id.listViewAccs);
        EdSearch = findViewById(R.id.editTextSearch);
        // CursorAdapter needs an _id column in the cursor, and that _id is the id handed to
        // onItemClick below.
        ACAdapter = new SimpleCursorAdapter(this, R.layout.select_list, null,
                new String[]{"_id", "HOUSE_NAME", "HOUSE_DESC"}, new int[]{R.id.AcID, R.id.AcName, R.id.AcDesc}, 0);
        HouseListView.setAdapter(ACAdapter);
        EdSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                // Each change to the search text runs a new query.
                LoadHouses();
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });
        HouseListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent i = new Intent(getApplicationContext(), HouseMaster.class);
                i.putExtra("Action", "View");
                // id is the row's _id, passed on as text.
                i.putExtra("RecID", String.valueOf(id));
                startActivity(i);
            }
        });
        findViewById(R.id.buttonAdd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getApplicationContext(), HouseMaster.class);
                i.putExtra("Action", "New");
                startActivity(i);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every return, so changes made in HouseMaster show at once
        if (ACAdapter != null) LoadHouses();
    }

    private void LoadHouses() {
        String strFilter = EdSearch.getText().toString();
        // The filter is wrapped in % so it matches anywhere in a column; for example, "aluva"
        // becomes "%aluva%".
        String likeArg = "%" + strFilter + "%";
        // In SQLite, concatenating with NULL gives NULL, so ifnull keeps an address with no area,
        // for example, as "1 New Street" plus a newline rather than NULL.
        String qry = "select _id, HOUSE_NAME, ifnull(HOUSE_ADD,'') || char(10) || ifnull(AREA_NAME,'') as HOUSE_DESC from Houses ";
        String[] qargs = null;
        // An empty filter adds no where clause and lists all houses; otherwise, the same pattern
        // is bound once for each of the four ? placeholders.
        if (!strFilter.isEmpty()) {
            qry += "where HOUSE_NAME like ? or PHONE like ? or HOUSE_ADD like ? or AREA_NAME like ? ";
            qargs = new String[]{likeArg, likeArg, likeArg, likeArg};
        }
        Cursor c = mydb.getReadableDatabase().rawQuery(qry + "order by HOUSE_NAME", qargs);
        // changeCursor closes the previous cursor, so repeated reloads do not leave cursors open.
        ACAdapter.changeCursor(c);
    }

    /**
     * Saves the rows of table changed since the time kept in setting timeName: a row is updated by
     * _id and inserted when no row was updated (so IMAGE1 is kept), and deleted when IS_DELETED=1.
     * The newest LAST_UPD becomes the setting's value. Returns the counts, or a text with "Error".
     */
    private String DownloadTable(String link, String CoID, String table, String timeName) {
        // The default "0" makes the first download start from time 0.
        String lastUpd = mydb.GetSetting(timeName, "0", table + " last download time", "String", 506, 0);
        JSONObject params = new JSONObject();
        int saved = 0, deleted = 0;
        // Fetched before the try so the finally block can check the transaction.
        SQLiteDatabase db = mydb.getWritableDatabase();
        try {
            params.put("comp_id", CoID);
            params.put("LastUpd", lastUpd);
            String reply = myfunctions.PostToWeb(link, params);
            // Error text is passed up unchanged; the caller stops at any result containing
            // "Error".
            if (reply.startsWith("Error")) return reply;
            // Both of these returns happen before the transaction, so the stored time is left as
            // it was.
            if (reply.isEmpty() || reply.contains("NoData")) return table + ": no changes";
            JSONArray rows = new JSONArray(reply);
            // newest starts at the stored time, so the saved time never moves backwards.
            long newest = Long.parseLong(lastUpd);
            // All rows and the new time commit together; if a JSONException aborts midway, nothing
            // is kept and the next download asks again from the old time.
            db.beginTransaction();
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                String[] id = new String[]{row.getString("_id")};
                // Taken before the delete check, so deleted rows move the time on too.
                newest = Math.max(newest, row.getLong("LAST_UPD"));
                if (row.optInt("IS_DELETED") == 1) {
                    // Counts rows actually removed, so a deleted row that was never held locally
                    // adds 0.
                    deleted += db.delete(table, "_id=?", id);
                    continue;
                }
                ContentValues cv = new ContentValues();
                // Every key of the reply row becomes a column value, stored as text, with JSON
                // nulls stored as SQL NULL.
                Iterator<String> keys = row.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (row.isNull(key)) cv.putNull(key);
                    else cv.put(key, row.getString(key));
                }
                // Update first, so columns absent from the reply, such as a local IMAGE1, keep
                // their values; insert only when no row has that _id. saved counts both cases.
                if (db.update(table, cv, "_id=?", id) == 0) db.insert(table, null, cv);
                saved++;
            }
            // Written inside the same transaction, so the time moves only if every row was saved.
            db.execSQL("update settings set set_value=? where set_name like ?", new Object[]{String.valueOf(newest), timeName});
            db.setTransactionSuccessful();
        } catch (JSONException e) {
            return "Error:" + e.getMessage();
        } finally {
            // Without setTransactionSuccessful, as after a JSONException, endTransaction rolls
            // back all the changes.
            if (db.inTransaction()) db.endTransaction();
        }
        // For example, "Houses: 3 saved, 0 deleted".
        return table + ": " + saved + " saved, " + deleted + " deleted";
    }

    private class DownloadAsync extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            String wUrl = mydb.GetSetting("web_url", "", "url for web sync", "String", 453, 0);
            String CoID = mydb.GetSetting("web_co_id", "0", " web_co_id", "String", 507, 0);
            // A missing family id stops the task before any request is sent.
            if (CoID.isEmpty() || CoID.equals("0")) return "Error : Invalid Family ID";
            // Houses go first; an error there returns before Members is touched, so the members
            // time is left unchanged.
            String houses = DownloadTable(wUrl + "/cl_gethouses.php", CoID, "Houses", "timehouses_local");
            if (houses.contains("Error")) return houses;
            String members = DownloadTable(wUrl + "/cl_getmembers.php", CoID, "Members", "timemembers_local");
            if (members.contains("Error")) return members;
            // Both results on two lines, as the toast shows them.
            return houses + "\n" + members;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(HouseMain.this, "", "Downloading..., please wait");
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            Toast.makeText(HouseMain.this, result, Toast.LENGTH_LONG).show();
            // The activity finishes in both cases; the photo download starts only after a clean
            // result.
            if (!result.contains("Error")) {
                startService(new Intent(HouseMain.this, DownloadPhotoService.class));
            }
            finish();
        }
    }
}
