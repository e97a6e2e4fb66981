/*
 * Lets the user pick one house or one member from a searchable list and returns the chosen row's
 * fields to the calling activity. The "Option" extra decides the table: "HOUSE" uses HOUSES,
 * "MEMBER" uses members, and the adapter's bindView checks the same field to choose its columns.
 * Each change to the search box re-runs LoadList on the shared db handle and swaps the adapter's
 * cursor. A tap reads the row id from the row's view, re-queries that row, sets the result extras
 * and finishes.
 */
package com.tornera.familytree;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class SelectHouse extends AppCompatActivity {

    ListView SelectListView;
    /**
     * Row id parsed from the tapped row's AcID text, which bindView fills from the _id column.
     */
    int SelID;
    EditText EdSearch;
    String[] area_arr;
    String strFilter="";
    String Option="";
    String AppType="FAM";


    /**
     * The latest cursor from LoadList; replaced on each search and closed in onDestroy.
     */
    Cursor c;
    DBHelper mydb;
    SQLiteDatabase db;
    /**
     * Created with a null cursor at field initialisation. LoadList supplies the real cursor
     * through changeCursor.
     */
    AccountsCursorAdapter ACAdapter=new AccountsCursorAdapter(this,c);
    Functions myfunction = new Functions();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_account);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        SelectListView = findViewById(R.id.listViewAccs);
        mydb = new DBHelper(SelectHouse.this);
        Bundle extras = getIntent().getExtras();
        // A missing extra leaves Option empty. LoadList then loads nothing and the list stays
        // empty.
        if (extras != null) {Option = extras.getString("Option","");
        }
        // "VOT" narrows the member list in LoadList to user_group 11.
        AppType=mydb.GetSetting("app_type","FAM","App Type FAM/VOT","String",506,0);

            // Any Option other than "HOUSE", including a missing one, gets the "Select Parent"
            // title.
            if (Option.equals("HOUSE")) toolbar.setTitle("Select House"); else toolbar.setTitle("Select Parent");

        setSupportActionBar(toolbar);
        // Opened once here and reused by every LoadList call while the activity lives.
        db = mydb.getReadableDatabase();
        LoadList();
        EdSearch = findViewById(R.id.editTextSearch);
        EdSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                // Re-queries on every keystroke, so the list always reflects the full current
                // text.
                LoadList();
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                          int arg3) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {

            }
        });
        SelectListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                TextView tvSelId = v.findViewById(R.id.AcID);
                String selID = tvSelId.getText().toString();
                SelID = Integer.parseInt(selID);
                Cursor cursor=null;
                SQLiteDatabase db;
                db=mydb.getReadableDatabase();
                // Re-reads the whole row by id instead of taking values from the list cursor, so
                // the result includes columns the list does not show.
                if(Option.equals("HOUSE")) {cursor = db.rawQuery("Select * from houses where _id=" + SelID + ";", null);
                    if(cursor.moveToFirst()) {
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("HouseID", cursor.getString(cursor.getColumnIndex("_id")));
                        resultIntent.putExtra("HouseName", cursor.getString(cursor.getColumnIndex("HOUSE_NAME")));
                        resultIntent.putExtra("HouseAdd", cursor.getString(cursor.getColumnIndex("HOUSE_ADD")));
                        resultIntent.putExtra("AreaName", cursor.getString(cursor.getColumnIndex("AREA_NAME")));
                        resultIntent.putExtra("Phone", cursor.getString(cursor.getColumnIndex("PHONE")));
                        // If the id matches no row, no result is set here and the caller gets the
                        // default canceled result when the activity finishes.
                        setResult(RESULT_OK, resultIntent);
                    }

                }
                else //member
                {cursor = db.rawQuery("Select * from members where _id="+SelID+";", null);
                    if(cursor.moveToFirst()) {
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("MemID", cursor.getString(cursor.getColumnIndex("_id")));
                        resultIntent.putExtra("MemName", cursor.getString(cursor.getColumnIndex("MEM_NAME")));
                        // Member rows use AREANAME and MOBILE where house rows use AREA_NAME and
                        // PHONE, but both map to the same "AreaName" and "Phone" extras.
                        resultIntent.putExtra("AreaName", cursor.getString(cursor.getColumnIndex("AREANAME")));
                        resultIntent.putExtra("Phone", cursor.getString(cursor.getColumnIndex("MOBILE")));
                        setResult(RESULT_OK, resultIntent);
                    }
                }

                    cursor.close();
                db.close();
                    finish();
            }
        });
    }
    @Override
    public void onBackPressed() {
        // An explicit canceled result with no extras tells the caller that nothing was picked.
        Intent returnIntent1 = new Intent();
        setResult(RESULT_CANCELED, returnIntent1);
        finish();
    }
    /**
     * Reads the box directly rather than the strFilter field, which the local variable shadows. An
     * Option other than "HOUSE" or "MEMBER" runs no query and keeps whatever adapter was set
     * before.
     */
    private void LoadList() {
        EditText etSearch = findViewById(R.id.editTextSearch);
        String strFilter = etSearch.getText().toString();
        // search text is passed as bound arguments
        String likeArg = "%" + strFilter + "%";
        // Stays null when the search is empty, matching the query forms that have no placeholders.
        String[] qargs = null;


        if(Option.equals("HOUSE")) {
            String qry = "select * from HOUSES ";
            if (!strFilter.isEmpty()) {qry = "select * from HOUSES where " + "HOUSE_NAME like ? or phone like  ? or HOUSE_ADD like ? or AREA_NAME like ? ";
                qargs = new String[]{likeArg, likeArg, likeArg, likeArg};}
            c = db.rawQuery(qry, qargs);
            // changeCursor closes the cursor it replaces, so only the latest one needs closing in
            // onDestroy.
            ACAdapter.changeCursor(c);
            SelectListView.setAdapter(ACAdapter);
        } else if(Option.equals("MEMBER")) {
            String qry="";
            if(AppType.equals("VOT")) {
                String vqry="select _id,MEM_NAME,HOUSENAME,AREANAME,MOBILE from members where user_group=11 ";
                // Brackets keep user_group=11 applied to every OR branch; without them a name
                // match from any group would be listed.
                if (!strFilter.isEmpty()) {qry =vqry+ "and (MEM_NAME like ? or HOUSENAME like  ? or AREANAME like ? or MOBILE like ?) ";
                    qargs = new String[]{likeArg, likeArg, likeArg, likeArg};} else qry=vqry;
            } else {
                String vqry="select _id,MEM_NAME,HOUSENAME,AREANAME,MOBILE from members ";
                if (!strFilter.isEmpty()) {qry = vqry +" where MEM_NAME like ? or HOUSENAME like  ? or AREANAME like ? or MOBILE like ? ";
                    qargs = new String[]{likeArg, likeArg, likeArg, likeArg};} else qry=vqry;
            }


            c = db.rawQuery(qry, qargs);
            ACAdapter.changeCursor(c);
            SelectListView.setAdapter(ACAdapter);
        }
    }
    @Override
    protected void onResume() {
        super.onResume();

    }
    @Override
    protected void onDestroy() {
        if (c != null) c.close();
        mydb.close();
        super.onDestroy();
    }
    /**
     * Binds each row for either table, choosing columns by Option. The id always goes into AcID,
     * which the click handler parses.
     */
    private class AccountsCursorAdapter extends CursorAdapter {
        Functions functions;
        public AccountsCursorAdapter(Context context, Cursor cursor) {
            super(context, cursor, 0);
            functions = new Functions();
        }
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.select_list, parent, false);

        }
        @Override
        public void bindView(View view, Context context, Cursor c) {
            TextView textViewId = view.findViewById(R.id.AcID);
            TextView textViewName = view.findViewById(R.id.AcName);
            TextView textViewDesc = view.findViewById(R.id.AcDesc);
            if(Option.equals("HOUSE")) {
                String Id = c.getString(c.getColumnIndexOrThrow("_id"));
                textViewId.setText(Id);
                String Name = c.getString(c.getColumnIndexOrThrow("HOUSE_NAME"));
                textViewName.setText(Name);

                String desc = c.getString(c.getColumnIndexOrThrow("HOUSE_ADD"));
                desc += "\n"+c.getString(c.getColumnIndexOrThrow("AREA_NAME"));
                // House details span three lines: address, area, then ward number and house number
                // separated by a space.
                desc += "\n"+c.getString(c.getColumnIndexOrThrow("WARD_NO"))+" "+c.getString(c.getColumnIndexOrThrow("HOUSE_NO"));
                textViewDesc.setText(desc);
            } else {
                String Id = c.getString(c.getColumnIndexOrThrow("_id"));
                textViewId.setText(Id);
                String Name = c.getString(c.getColumnIndexOrThrow("MEM_NAME"));
                textViewName.setText(Name);

                String desc = c.getString(c.getColumnIndexOrThrow("HOUSENAME"));
                // Member details span two lines: house name, then area and mobile separated by a
                // space.
                desc += "\n"+c.getString(c.getColumnIndexOrThrow("AREANAME"))+" "+c.getString(c.getColumnIndexOrThrow("MOBILE"));
                textViewDesc.setText(desc);
            }
        }
    }

}
