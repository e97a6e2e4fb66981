/*
 * Shows the app's home screen: a list of menu buttons whose entries depend on the "app_type"
 * setting, with header labels filled from stored settings. onCreate reads the settings, builds the
 * parallel name and icon arrays in Loadmenudet, and hands them to GridButtonAdapter. A click maps
 * the tapped name to an index that picks the screen to open. The summary entry runs through
 * ShowSummary, which stores ward filters in fields, and showsummaryAsync, which reads those fields
 * off the main thread to build a per-master member count.
 */
package com.tornera.familytree;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

public class  MainActivity extends AppCompatActivity {
    /**
     * Menu names as an array; the adapter and the click listener both index it by list position,
     * so it must match imageIdb entry for entry.
     */
    String[] menu;
    ArrayList<String>  menulist=new ArrayList<String>();

    /**
     * Scratch list of icon resource ids, filled alongside menulist and copied into imageIdb.
     */
    ArrayList<Integer> imageIdblist=new  ArrayList<Integer>();
    int[] imageIdb;
    Boolean isFromLogin=false;
    DBHelper mydb;
    TextView tvFamilyName ;
    GridButtonAdapter adapter;
    ListView grid;
    Functions myfunctions=new Functions();
    /**
     * Defaults to "FAM" until onCreate reads the setting; Loadmenudet branches on it, so the read
     * must happen before the menu is built.
     */
    String AppType="FAM";
    /**
     * Shared between onPreExecute and onPostExecute of showsummaryAsync so the same dialog that
     * was shown is dismissed.
     */
    private ProgressDialog progressDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mydb=new DBHelper(MainActivity.this);
        tvFamilyName=findViewById(R.id.tvFamilyName);
        // An empty result leaves the layout's own text in the header, because of the isEmpty check
        // below.
        String fm=mydb.GetSetting("Company_Name","","Family Name","String",101,0);
        AppType=mydb.GetSetting("app_type","FAM","App Type FAM/VOT","String",506,0);
        if (!fm.isEmpty()) {
            tvFamilyName.setText(fm);
        }
        // Must run before the adapter is created, because the adapter keeps the menu and imageIdb
        // arrays that this call assigns.
        Loadmenudet();
        adapter = new GridButtonAdapter(MainActivity.this,menu,imageIdb);
        grid = findViewById(R.id.gridmenu);
        grid.setAdapter(adapter);
        Bundle extras = getIntent().getExtras();
        // Only on a fresh start; when the activity is recreated with saved state, the automatic
        // download screen is not launched again.
        if (savedInstanceState == null) {
            if (extras != null) {
                // Only the exact string "True" counts; a missing extra gives "" and leaves
                // isFromLogin false.
                isFromLogin = extras.getString("fromlogin","").equals("True");
                if (isFromLogin) {
                    if(!myfunctions.isNetworkAvailable(this)) {
                        Toast.makeText(this,"Please check your internet connection",Toast.LENGTH_LONG).show();
                    } else {
                        Intent i = new Intent(getApplicationContext(), HouseMain.class);
                        i.putExtra("Option","AUTODOWN");
                        startActivity(i);
                    }
                }
            }
        }


        grid.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                // Stays -1 for any name not listed below (for example "Filter List" or "Birth
                // Days"), which falls to the snackbar default.
                int i=-1;
                // Matching on the upper-cased display text means renaming a menu entry in
                // Loadmenudet also changes which action it triggers.
                switch (menu[position].toUpperCase())
                {
                    case "MEMBERS": i=0;break;
                    case "FAMILY TREE": i=1;break;
                    case "HOUSES": i=2;break;
                    case "SUMMARY": i=3;break;
                }
                switch(i)
                {
                    case 0: Intent im=new Intent(getApplicationContext(),MemberMain.class);im.putExtra("Option","ALL");startActivity(im);break;
                    case 1:Intent i1=new Intent(getApplicationContext(),MemberMain.class);i1.putExtra("Option","TREE");startActivity(i1);break;
                    case 2:Intent i2=new Intent(getApplicationContext(),HouseMain.class);startActivity(i2);break;
                    // "Summary" is only added to the menu when AppType is not "FAM", so this case
                    // is reachable only then.
                    case 3:ShowSummary();break;
                    default:  Snackbar.make(v, "Work in Progress", Snackbar.LENGTH_LONG).setAction("OK", null).show();
                }

            }
        });   }
    @Override
    public void onBackPressed() {

        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Exit from App?")
                .setMessage("Are you sure to Exit ?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Ends the whole process rather than just this activity, so no other
                        // screen of the app is returned to.
                        System.exit(0);

                    }

                })
                .setNegativeButton("No", null)
                .show();
    }
    /**
     * Builds the two lists in step so that index i names a menu entry and its icon; with "FAM"
     * there are 8 entries, otherwise 5 (Houses, Members, Family Tree, Filter List, Summary). Both
     * lists are cleared first so a repeat call does not duplicate entries.
     */
    private  void Loadmenudet()
    {

        menulist.clear();
        imageIdblist.clear();
        menulist.add("Houses");
        imageIdblist.add(R.mipmap.ic_houses);
        menulist.add("Members");
        imageIdblist.add(R.mipmap.ic_members);
        menulist.add("Family Tree");
        imageIdblist.add(R.mipmap.ic_members);
        menulist.add("Filter List");
        imageIdblist.add(R.mipmap.ic_members);
        if(AppType.equals("FAM")) {
            menulist.add("Birth Days");
            imageIdblist.add(R.mipmap.ic_members);
            menulist.add("Events");
            imageIdblist.add(R.mipmap.ic_members);
            menulist.add("Expired Members");
            imageIdblist.add(R.mipmap.ic_members);
            menulist.add("New Borns");
            imageIdblist.add(R.mipmap.ic_members);
        } else {
            menulist.add("Summary");
            imageIdblist.add(R.mipmap.ic_members);
        }
        menu=new String[menulist.size()];
        imageIdb = new int[imageIdblist.size()];
        menu=menulist.toArray(menu);
        // Unboxes the Integer list into the int array the adapter expects; toArray cannot do this
        // for primitives.
        for (int i=0;i< imageIdblist.size();i++) imageIdb[i]=imageIdblist.get(i);

    }
    /**
     * Adapter over the two parallel arrays; getItem and getItemId carry no data, so clicks are
     * resolved by position against menu instead.
     */
    private class GridButtonAdapter extends BaseAdapter
    {
        private final String[] menus;
        private final int[] Imageid;
        private Context mContext;
        public GridButtonAdapter(Context c,String[] menuNameArr,int[] ImgIdArr)
        {
            mContext = c;
            Imageid = ImgIdArr;
            menus = menuNameArr;
        }
        @Override
        public int getCount() {
            return menus.length;
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater layoutInflater= (LayoutInflater)mContext.getSystemService(LAYOUT_INFLATER_SERVICE);
            View gridView;
            // Reuses a recycled row when the list offers one; text and image are always reset, so
            // a recycled row never shows stale content.
            if(convertView == null){
                gridView = layoutInflater.inflate(R.layout.grid_single2, null);
            }else{
                gridView = convertView;
            }
            TextView textView=gridView.findViewById(R.id.grid_text);
            textView.setText(menus[position]);
            ImageView imageView=gridView.findViewById(R.id.grid_image);
            imageView.setImageResource(Imageid[position]);
            return gridView;
        }

    }
    /**
     * Filled by the summary dialog and read by the background task; both are reset to blank each
     * time the dialog opens.
     */
    String ward1="",ward2="";
    private void ShowSummary()
    {
        ward1="";
        ward2="";
        final EditText etward1,etward2;
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle("Enter Ward # ");builder.setMessage("Blank = All wards");

        LinearLayout lay = new LinearLayout(this);
        lay.setOrientation(LinearLayout.VERTICAL);

        etward1 = new EditText(this);
        etward1.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        etward1.setInputType(InputType.TYPE_CLASS_TEXT);
        etward1.setText("");
        etward1.setHint("Ward 1#");
        lay.addView(etward1);

        etward2 = new EditText(this);
        etward2.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        etward2.setInputType(InputType.TYPE_CLASS_TEXT);
        etward2.setText("");
        etward2.setHint("Ward 2 #");
        lay.addView(etward2);

        builder.setView(lay);
        builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ward1=etward1.getText().toString();
                ward2=etward2.getText().toString();

                new showsummaryAsync().execute();
            }
        });
        // "All" runs the summary with both wards still blank, since ShowSummary cleared them and
        // this handler does not read the inputs.
        builder.setNegativeButton("All",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                new showsummaryAsync().execute();


            }
        });
        builder.show();


    }
    /**
     * Runs the grouped count query off the main thread and shows the result in a dialog once done.
     */
    private class showsummaryAsync extends AsyncTask<String,String,String> {
        final String MessType="Summary";
        @Override
        protected String doInBackground(String... params) {
            String msgtxt="";
            String msgmasters="";
            SQLiteDatabase db =mydb.getReadableDatabase();
            String dqry="Select master_id, count(*) from members ";
            // Counts only rows with a positive master_id and user_group below 10.
            String strWhere=" where master_id > 0 and user_group < 10 ";
            // ward filters are passed as bound arguments
            ArrayList<String> qargs=new ArrayList<String>();
            // The text is passed to LIKE without added wildcards, so "3" matches id_no values
            // equal to "3" unless the user types % or _ themselves.
            if(!ward1.isEmpty())  {strWhere=strWhere+" and id_no like ? ";qargs.add(ward1);}
            if(!ward2.isEmpty())  {strWhere =strWhere+" and blood_grp like ? ";qargs.add(ward2);}
            dqry=dqry+strWhere+" group by master_id order by master_id ";
            // Each filter appends one placeholder and one argument in the same order, so an empty
            // qargs gives an empty array and no placeholders.
            Cursor cMasters = db.rawQuery(dqry, qargs.toArray(new String[0]));
            while (cMasters.moveToNext())
            {
                // Looks up the name of the member whose _id equals the master_id. A master with no
                // such member row is left out of the text.
                Cursor cName = db.rawQuery("select mem_name from members where _id="+cMasters.getString(0), null);
                if (cName.moveToFirst()) {
                    // Each line reads "name : count"; for example, a master named Joseph with 4
                    // members adds "Joseph : 4".
                    msgmasters=cName.getString(0);msgmasters=msgmasters+" : "+cMasters.getString(1);
                    msgtxt=msgtxt+msgmasters+"\n";
                }
                cName.close();
            }
            cMasters.close();db.close();
            return msgtxt;
        }
        @Override
        protected void onPreExecute() {
            progressDialog= ProgressDialog.show(MainActivity.this, "", "Loading..., please wait");
        }
        @Override
        protected void onPostExecute(String msgtext) {

            progressDialog.dismiss();
            // An empty result (no matching rows, or no named masters) is shown as "No Data"
            // instead of a blank dialog.
            if (msgtext.isEmpty()) msgtext="No Data";

            new AlertDialog.Builder(MainActivity.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(MessType)
                    .setMessage(msgtext)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {


                        }

                    })
                    .show();

        }
        @Override
        protected void onProgressUpdate(String... values) {

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on every resume so that member id and name saved by another screen show up when
        // the user returns here.
        String uname=mydb.GetSetting("mem_id","","Member ID","String",506,0);
        TextView tv = findViewById(R.id.textViewuser);
        tv.setText(uname);
        uname=mydb.GetSetting("mem_name","","Member Name","String",506,0);
        tv = findViewById(R.id.textViewmember);
        tv.setText(uname);

    }
}
