/*
 * Edits a single house record, shows its family members, and keeps a local Houses table in step
 * with a web service. onCreate reads the mode and record id from the intent. For an existing
 * record it fills and locks the fields and lists the members. The Edit button unlocks the fields.
 * SaveRec checks the input against local rows and then starts HousePostAsynch, which posts the
 * fields and, when the server returns a positive record number, inserts, updates or deletes the
 * matching local row. The fields Action, RecID and AppType are shared by the buttons, the checks
 * and the background task, so they must hold the current mode before SaveRec runs.
 */
package com.tornera.familytree;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity behind the house form. Besides "New", Action takes "Edit" from the Edit button and
 * "Del" from the delete confirmation. Any other value from the intent opens the record read-only,
 * and a save in that mode reaches none of the local insert, update or delete branches.
 */
public class HouseMaster extends AppCompatActivity {
    private ProgressDialog progressDialog;
    /**
     * RecID is the Houses _id of the record shown, and it stays null when the intent has no
     * extras. AppType starts as "FAM" and is replaced from settings in onCreate.
     */
    String Action = "New", RecID,AppType="FAM";

    EditText etCode, etName, etAdd, etArea, etPin,etHouseNo,etWard,etPhone,etPost;
    TextView tvMessage;
    DBHelper mydb;
    /**
     * Member cursor currently shown by ACAdapter; it is closed in onDestroy.
     */
    Cursor ch;
    ListView MasterListView;
    Drawable res ;
    Button btnEdit;
    /**
     * Field initialisers run before onCreate, so the adapter is built while ch is still null and
     * shows nothing until LoadMembers hands it a cursor.
     */
    TabMasterAdapter ACAdapter = new TabMasterAdapter(this, ch);
    /**
     * Helper used here for the admin check, network state, device and app ids, and encoding the
     * POST body.
     */
    Functions myfunctions=new Functions();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_house_master);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        // Action and RecID come from the intent on every creation, so a recreate keeps the record.
        if (extras != null) {
            Action = extras.getString("Action", "New");
            RecID = extras.getString("RecID", "0");
        }

        etCode = findViewById(R.id.editTextHCode);
        etName = findViewById(R.id.editTextHName);
        etAdd = findViewById(R.id.editTextAdd);
        etArea = findViewById(R.id.editTextArea);
        etPin = findViewById(R.id.editTextPin);
        etPost = findViewById(R.id.editTextPO);
        etWard = findViewById(R.id.editTextWardNo);
        etHouseNo =  findViewById(R.id.editTextHouseNo);
        etPhone= findViewById(R.id.editTextPhone);
        tvMessage = findViewById(R.id.tvMessage);

        btnEdit=findViewById(R.id.buttonEdit);
        Button btnDel=findViewById(R.id.buttonDel);
        MasterListView = findViewById(R.id.listViewAccs);

        // Each array runs the character filter first and then the length cap, so the cap counts
        // the already-replaced text. Code is limited to 6 characters, name and area to 100; the
        // other fields get no filter at all.
        InputFilter[] filterArray = new InputFilter[2]; filterArray[0]=filter ; filterArray[1]=new InputFilter.LengthFilter(6);
        InputFilter[] filterArrayNM = new InputFilter[2]; filterArrayNM[0]=filter ; filterArrayNM[1]=new InputFilter.LengthFilter(100);
        etCode.setFilters(filterArray);
        etName.setFilters(filterArrayNM);
        etArea.setFilters(filterArrayNM);

        mydb = new DBHelper(this);
        // A value of VOT makes ward and house number required in SaveRec and relabels the
        // house-number hint.
        AppType=mydb.GetSetting("app_type","FAM","App Type FAM/VOT","String",506,0);
        if(AppType.equals("VOT") ){etHouseNo.setHint("Ward-2");}

        Button btnSave=findViewById(R.id.buttonSaveAc);
        // A new record keeps all fields editable with Save shown and hides the member list. Any
        // other mode loads the row, locks the fields and shows Save only after Edit is pressed.
        if(Action.equals("New")){
            btnEdit.setVisibility(View.INVISIBLE);
            btnDel.setVisibility(View.INVISIBLE);
            MasterListView.setVisibility(View.INVISIBLE);
        }else{
            LoadRecord();
            EnableField(false);
            btnEdit.setEnabled(true);
            btnSave.setVisibility(View.INVISIBLE);
            LoadMembers();
        }
        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // GetUserGroup must be above zero for edit, save and delete. Zero or less only
                // shows the snackbar.
                if(myfunctions.GetUserGroup(getApplicationContext())> 0){
                    // Switching to Edit changes SaveRec's duplicate checks to skip this record's
                    // own _id, and turns the later local write into an update.
                    Action="Edit";EnableField(true);btnEdit.setEnabled(false);btnSave.setVisibility(View.VISIBLE);
                }else{
                    Snackbar.make(view, "For Admins Only", Snackbar.LENGTH_LONG).setAction("OK", null).show();
                }
            }
        });
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(myfunctions.GetUserGroup(getApplicationContext())> 0){
                    SaveRec();
                }else{
                    Snackbar.make(view, "For Admins Only", Snackbar.LENGTH_LONG).setAction("OK", null).show();
                }
            }
        });
        btnDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(myfunctions.GetUserGroup(getApplicationContext())> 0){
                    new AlertDialog.Builder(HouseMaster.this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle("Delete House ?")
                            .setMessage("Are you sure to Delete " + etName.getText() + " ?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Action must be Del before SaveRec runs, because that value
                                    // makes SaveRec skip every check and post at once. It stays
                                    // Del even if the upload fails.
                                    Action = "Del";
                                    SaveRec();
                                }

                            }).setNegativeButton("No", null).show();
                }else{
                    Snackbar.make(view, "For Admins Only", Snackbar.LENGTH_LONG).setAction("OK", null).show();
                }

            }
        });

        Button btnClose=findViewById(R.id.buttonCancel);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves without saving anything typed.
                finish();
            }
        });
    }

    /**
     * Locks or unlocks all nine inputs together; the buttons are handled by the callers.
     */
    private void EnableField(boolean isenable){
        etCode.setEnabled(isenable);
        etName.setEnabled(isenable);
        etAdd.setEnabled(isenable);
        etArea.setEnabled(isenable);
        etPin.setEnabled(isenable);
        etPost.setEnabled(isenable);
        etWard.setEnabled(isenable);
        etHouseNo.setEnabled(isenable);
        etPhone.setEnabled(isenable);
    }
    /**
     * Fills the form from the Houses row whose _id is RecID. If no row matches, the fields keep
     * whatever they held. The cursor and database are closed before returning.
     */
    private void LoadRecord() {
        SQLiteDatabase db = mydb.getWritableDatabase();
        Cursor c = db.rawQuery("Select * from Houses where _id=?", new String[]{RecID});
        if (c.moveToFirst()) {
            etName.setText(c.getString(c.getColumnIndex("HOUSE_NAME")));
            etAdd.setText(c.getString(c.getColumnIndex("HOUSE_ADD")));
            etPhone.setText(c.getString(c.getColumnIndex("PHONE")));
            etArea.setText(c.getString(c.getColumnIndex("AREA_NAME")));
            etCode.setText(c.getString(c.getColumnIndex("HOUSE_CODE")));
            etPin.setText(c.getString(c.getColumnIndex("PINCODE")));
            etPost.setText(c.getString(c.getColumnIndex("POSTOFFICE")));
            etWard.setText(c.getString(c.getColumnIndex("WARD_NO")));
            etHouseNo.setText(c.getString(c.getColumnIndex("HOUSE_NO")));
        }
        c.close();
        db.close();
    }

    /**
     * Returns false when a field gets an error. True only means an upload was started; its outcome
     * is handled later in HousePostAsynch.onPostExecute.
     */
    public boolean SaveRec(){

        etCode.setError(null);    etName.setError(null);    etAdd.setError(null);   etWard.setError(null); etHouseNo.setError(null);
        // Deletion bypasses the required-field and duplicate checks.
        if (Action.equals("Del")) {new HousePostAsynch().execute();return true;}

        if (etName.getText().toString().isEmpty()) {
            etName.setError("Name is required");return false;
        }
        if (etAdd.getText().toString().isEmpty()) {
            etAdd.setError("Address is Required");return false;
        }
        // Ward and house number are required only in VOT mode. The FAM mode requires just name and
        // address.
        if(AppType.equals("VOT")){
            if (etWard.getText().toString().isEmpty()) {
                etWard.setError("Ward# Required");return false;
            }
            if (etHouseNo.getText().toString().isEmpty()) {
                etHouseNo.setError("Ward2# Required");return false;
            }
        }

        SQLiteDatabase db = mydb.getWritableDatabase();        String selquery;        Cursor c;
        //****************************** Code check ********************************************** /

        String hcode=etCode.getText().toString().trim();
        // The code check runs only for a non-blank code, so several houses may have an empty code.
        // In Edit mode "_id <> ?" leaves out the record itself. For example, editing house 12 with
        // code A1 does not clash with itself but does clash with house 30 holding A1.
        selquery = "Select HOUSE_name from Houses where house_code=? ";
        if(!hcode.isEmpty()){
            String[] codeArgs = new String[]{hcode};
            if (Action.equals("Edit")) { selquery += " and _id <> ?;"; codeArgs = new String[]{hcode, RecID}; }        c = db.rawQuery(selquery, codeArgs);
            // The error names the house that already owns the code, taking the first match.
            if (c.getCount() > 0) {  if (c.moveToFirst()) {etCode.setError("Code Already Exist :" + c.getString(0).toString());c.close();  return false;}}
            c.close();
        }

        // Unlike the code, the name is checked even when empty input would have been rejected
        // earlier. It is compared untrimmed, which matches how it is sent and stored.
        selquery = "Select house_name from Houses where house_name=? ";
        // Names are compared upper-cased, the way they are saved.
        String[] nameArgs = new String[]{etName.getText().toString().toUpperCase()};
        if (Action.equals("Edit")) { selquery += " and _id <> ?;"; nameArgs = new String[]{etName.getText().toString().toUpperCase(), RecID}; }        c = db.rawQuery(selquery, nameArgs);
        if (c.getCount() > 0) {  if (c.moveToFirst()) {etName.setError("Already Exist :" + c.getString(0).toString());c.close();  return false;}}
        c.close();

        // The database is closed before the upload starts; onPostExecute opens it again for the
        // local write.
        if (db.isOpen()) db.close();
        new HousePostAsynch().execute();
        return true;
    }

    /**
     * Only code, name, phone, house number and ward are blanked. Address, area, pin and post
     * office keep what was typed.
     */
    private void ClearScreen(){
        etCode.setText("");etName.setText("");etPhone.setText("");etHouseNo.setText("");etWard.setText("");
    }

    //*************************to load members of this house ************************
    private void LoadMembers() {
        SQLiteDatabase db = mydb.getReadableDatabase();

        String whereclause = " where house_id = ? ";
        String sql = "select _id,MEM_NAME,HOUSENAME,AREANAME,MASTER_ID,GENDER,LIFE_STATUS,SPOUSE_NAME from Members " + whereclause;
        sql += " order by DOB";

        ch = db.rawQuery(sql, new String[]{RecID});
        ACAdapter.changeCursor(ch);
        MasterListView.setAdapter(ACAdapter);
    }

    @Override
    protected void onDestroy() {
        // Releases the last member cursor handed to the adapter.
        if (ch != null) ch.close();
        super.onDestroy();
    }

    /**
     * Reads a member's IMAGE1 blob and decodes it off the UI thread. It keeps only a weak
     * reference, so a pending task does not hold a scrolled-away row view.
     */
    class ImageApplyTask extends AsyncTask<String, Void, Bitmap> {
        private final WeakReference<ImageView> imageViewReference;
        private boolean isimghide=false;
        public ImageApplyTask(ImageView imageView,Boolean isimghidden) {
            imageViewReference = new WeakReference<ImageView>(imageView);  isimghide=isimghidden ;
        }
        // Decode image in background.
        @Override
        protected Bitmap doInBackground(String... params) {
            String RecNo = params[0];

            SQLiteDatabase db = mydb.getReadableDatabase();
            try {
                Cursor c = db.rawQuery("Select IMAGE1 from members where _id = ?", new String[]{RecNo});
                if (c.moveToFirst()) {
                    // A NULL blob gives a null bitmap, and so does any exception thrown by the
                    // query or decode.
                    byte[] imageByteArray = c.getBlob(0);
                    c.close();  db.close();
                    if (imageByteArray != null) {
                        return BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.length);
                    }else {
                        return null;
                    }
                }else { c.close();}
            }catch(Exception e){   }
            db.close();
            return null;
        }
        // Once complete, see if ImageView is still around and set bitmap.
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (isCancelled()) {bitmap = null;}
            if (imageViewReference != null) {
                ImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    // A decoded photo makes the view visible. With no photo it shows res and
                    // leaves visibility as it was.
                    if (bitmap != null) {
                        imageView.setVisibility(View.VISIBLE);
                        imageView.setImageBitmap(bitmap);
                    } else {
                        try {
                            imageView.setImageDrawable(res);
                        } catch (Exception e) { }
                    }
                }
            }
        }
    }
    /**
     * Turns a parent id and the child's gender into a label. Gender "M" gives "S/o " and anything
     * else gives "D/o "; for example, parent "JOHN" with gender "F" gives "D/o JOHN". When no
     * parent row matches the result is an empty string, and on an exception it is null.
     */
    class GetParentTask extends AsyncTask<String, Void, String> {
        private final WeakReference<TextView> tvReference;
        public GetParentTask(TextView tv) {tvReference = new WeakReference<>(tv); }
        // Look up the parent's name in background.
        @Override
        protected String doInBackground(String... params) {
            String RecNo = params[0],Gender=params[1];

            SQLiteDatabase db = mydb.getReadableDatabase();            String str="";
            try {
                Cursor c = db.rawQuery("Select MEM_NAME,HOUSENAME from members where _id = ?", new String[]{RecNo});
                if (c.moveToFirst()) {
                    String pname = c.getString(0);
                    if(Gender.equals("M")){  str = "S/o " + pname; }
                    else{str= "D/o " + pname;}
                }
                c.close();  db.close();    return str;
            }catch(Exception e){   }
            db.close();
            return null;
        }
        // Once complete, see if TextView is still around and set text.
        @Override
        protected void onPostExecute(String data) {
            if (isCancelled()) {data = null;}
            if (tvReference != null) {
                TextView tv = tvReference.get();
                if (tv != null) {
                    // A null or empty result clears the label, so a stale parent name from a
                    // recycled row is not left behind.
                    tv.setText(data);
                }
            }
        }
    }


    /**
     * Binds each Members cursor row to the member_list layout and starts the two lookups per row.
     */
    private class TabMasterAdapter extends CursorAdapter {
        Functions functions=new Functions();
        public TabMasterAdapter(Context context, Cursor acc) { super(context, acc, 0); }
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.member_list, parent, false);
        }
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView tvRecID = view.findViewById(R.id.RecID);
            TextView Name = view.findViewById(R.id.MastName);
            TextView Details = view.findViewById(R.id.Desccription);
            TextView parentname = view.findViewById(R.id.tvParent);
            TextView dead = view.findViewById(R.id.tvlife);

            // The member _id is shown and also used as the key for the photo lookup.
            String recID = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
            tvRecID.setText(recID);
            Name.setText(cursor.getString(cursor.getColumnIndexOrThrow("MEM_NAME")));
            String housename = cursor.getString(cursor.getColumnIndexOrThrow("HOUSENAME"));
            String areaname = cursor.getString(cursor.getColumnIndexOrThrow("AREANAME"));
            // LIFE_STATUS above zero hides the tvlife marker; zero or below shows it.
            int lifestatus= cursor.getInt(cursor.getColumnIndexOrThrow("LIFE_STATUS"));
            String SpouseName = "Spouse : " + cursor.getString(cursor.getColumnIndexOrThrow("SPOUSE_NAME"));
            // A NULL column, or one holding the literal text "null", is shown as blank.
            if(areaname == null || areaname.equals("null")) {areaname="";}
            if(housename == null || housename.equals("null")) {housename="";}
            // The details text has three lines: house name, area name and the spouse label.
            Details.setText(housename+"\n"+areaname+"\n"+SpouseName);

            ImageView imgphoto = view.findViewById(R.id.imageviewphoto);
            if(lifestatus>0){dead.setVisibility(View.INVISIBLE);
            }else{dead.setVisibility(View.VISIBLE);}
            // Each bound row starts its own photo and parent lookup; a recycled view's earlier
            // lookups are cancelled first, so they cannot write into the reused view.
            if (imgphoto.getTag() != null) ((AsyncTask) imgphoto.getTag()).cancel(false);
            imgphoto.setTag(new ImageApplyTask(imgphoto,false).execute(recID));

            // MASTER_ID is passed to GetParentTask as the parent's member id, together with this
            // member's gender.
            String PRecID = cursor.getString(cursor.getColumnIndexOrThrow("MASTER_ID"));
            String Gender = cursor.getString(cursor.getColumnIndexOrThrow("GENDER"));
            if (parentname.getTag() != null) ((AsyncTask) parentname.getTag()).cancel(false);
            parentname.setTag(new GetParentTask(parentname).execute(PRecID,Gender));
        }
    }

    /**
     * Rewrites typed or pasted text before it reaches the field: & becomes a comma, % and ? are
     * removed, and round, square, angle and curly brackets become hyphens. For example, "A&B
     * (East)?" becomes "A,B -East-".
     */
    public InputFilter filter= new InputFilter() {
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            String strnew = source.toString();
            if (strnew.contains("&")) {
                strnew = strnew.replace("&",",");
            }
            if (strnew.contains("%")) {
                strnew = strnew.replace("%","");
            }
            if (strnew.contains("(")) {
                strnew = strnew.replace("(","-");
            }
            if (strnew.contains(")")) {
                strnew = strnew.replace(")","-");
            }
            if (strnew.contains("[")) {
                strnew = strnew.replace("[","-");
            }
            if (strnew.contains("]")) {
                strnew = strnew.replace("]","-");
            }
            if (strnew.contains("<")) {
                strnew = strnew.replace("<","-");
            }
            if (strnew.contains(">")) {
                strnew = strnew.replace(">","-");
            }
            if (strnew.contains("{")) {
                strnew = strnew.replace("{","-");
            }
            if (strnew.contains("}")) {
                strnew = strnew.replace("}","-");
            }
            if (strnew.contains("?")) {
                strnew = strnew.replace("?","");
            }
            return strnew;
        }
    };

    /**
     * Runs the upload in the background and returns either a message or the server's record number
     * as text. onPostExecute treats any result containing "Error" as a failure. Other text that is
     * not a positive number, such as "Invalid Family ID", ends in the "House upload failed" toast.
     */
    private class HousePostAsynch extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            // Without a network connection it returns before reading any settings.
            if (!myfunctions.isNetworkAvailable(HouseMaster.this)) {return "Error : Please Check your internet connetion"; }

            String chk,AndroidID = myfunctions.GetAndroidID(getApplicationContext()),
                    InstalledID = myfunctions.GetInstallID(getApplicationContext()),
                    AppID = myfunctions.GetAppID("", AndroidID, InstalledID);
            String UID = mydb.GetSetting("mem_id", "", "Member ID", "String", 506, 0);
            String wUrl =mydb.GetSetting("web_url","","url for web sync","String",453,0) ;
            String CoID =mydb.GetSetting("web_co_id","0"," web_co_id","String",507,0) ;
            // An empty or "0" family id stops the upload before any request is made.
            if(CoID.isEmpty() || CoID.equals("0")) { return "Invalid Family ID";}

            // The endpoint is the configured web_url with "/cl_post_houses.php" appended.
            String upUrl = wUrl + "/cl_post_houses.php";

            // Values are normalised the same way the local save does it later. Name and area are
            // upper-cased; address, area, code, pin and post office are trimmed; phone, ward and
            // house number are sent as typed.
            JSONObject obj = new JSONObject(); URL url = null; HttpURLConnection urlConnection = null;
            try {
                obj.put("comp_id", CoID);
                obj.put("AppType", AppType);
                obj.put("AppID", AppID);
                obj.put("Action", Action);
                obj.put("User_ID", UID);
                obj.put("RecID", RecID);
                obj.put("HOUSE_NAME", etName.getText().toString().toUpperCase());
                obj.put("HOUSE_ADD", etAdd.getText().toString().trim());
                obj.put("PHONE", etPhone.getText().toString());
                obj.put("AREA_NAME", etArea.getText().toString().trim().toUpperCase());
                obj.put("HOUSE_CODE", etCode.getText().toString().trim());
                obj.put("PINCODE",  etPin.getText().toString().trim());
                obj.put("POSTOFFICE",  etPost.getText().toString().trim());
                obj.put("WARD_NO", etWard.getText().toString());
                obj.put("HOUSE_NO",  etHouseNo.getText().toString());
                url = new URL(upUrl);
            } catch (MalformedURLException e) { e.printStackTrace();return "Error:" + e.toString();
            } catch (JSONException e1) { e1.printStackTrace(); }
            try {
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(15000);
                urlConnection.setConnectTimeout(10000);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
            } catch (IOException e1) {  e1.printStackTrace(); return "Error:" + e1.toString(); }
            try {
                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                // The JSON object is turned into the request body by getPostDataString and written
                // as UTF-8.
                writer.write(myfunctions.getPostDataString(obj));
                writer.flush();
                writer.close();
                os.close();
                int responseCode = urlConnection.getResponseCode();
                // Only HTTP 200 is read, and its lines are joined without separators. An empty
                // body and any body containing "Error" are returned as messages. Otherwise the
                // body must be JSON with Rec_No; a missing key or bad JSON falls to the catch and
                // yields "Error".
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String line;
                    InputStream is = urlConnection.getInputStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(is));
                    StringBuilder response = new StringBuilder();
                    while ((line = br.readLine()) != null) {
                        response.append(line);
                    }
                    chk = response.toString();
                    if (chk.isEmpty()) {
                        return "Error: No response from server";
                    }
                    if (chk.contains("Error")) {
                        return chk;
                    }
                    JSONObject jResp = new JSONObject(chk);
                    return jResp.getString("Rec_No");
                } else {
                    return "Error : " + " unsuccessful Error Code" + responseCode;
                }
            } catch (IOException e) { e.printStackTrace();
            }catch (Exception e) { e.printStackTrace();
            } finally { urlConnection.disconnect(); }
            return "Error";
        }
        @Override
        protected void onPreExecute() {progressDialog = ProgressDialog.show(HouseMaster.this, "", "Connecting..., please wait");}
        @Override
        protected void onPostExecute(String result) {
            // Error text is shown in tvMessage. Any other result must parse as a long above zero
            // before the local table is touched.
            if (result.contains("Error")) {tvMessage.setText(result);
            } else {
                Long ID = 0L;
                try { ID = Long.parseLong(result);
                } catch (Exception e) {}
                if (ID > 0) {
                    SQLiteDatabase db = mydb.getWritableDatabase();
                    ContentValues cv = new ContentValues();
                    cv.put("HOUSE_NAME", etName.getText().toString().toUpperCase());
                    cv.put("HOUSE_ADD", etAdd.getText().toString().trim());
                    cv.put("PHONE", etPhone.getText().toString());
                    cv.put("AREA_NAME", etArea.getText().toString().trim().toUpperCase());
                    cv.put("HOUSE_CODE", etCode.getText().toString().trim());
                    cv.put("PINCODE",  etPin.getText().toString().trim());
                    cv.put("POSTOFFICE",  etPost.getText().toString().trim());
                    cv.put("WARD_NO", etWard.getText().toString());
                    cv.put("HOUSE_NO",  etHouseNo.getText().toString());

                    long RecCnt = -1;
                    // A new house is inserted with the server's number as its _id, so local and
                    // server ids match. Edit updates the row whose _id is the returned number.
                    // Delete removes the row with RecID and counts as one row changed.
                    if (Action.equals("New")) {
                        cv.put("_id", ID);
                        RecCnt = db.insert("Houses", null, cv);
                    } else if (Action.equals("Edit")) {
                        RecCnt = db.update("Houses", cv, "_id = ?", new String[]{ID.toString()});
                    } else if (Action.equals("Del")) {
                        db.execSQL("delete from houses where _id=?", new Object[]{RecID});
                        RecCnt = 1;
                    }

                    // After a successful write the form is cleared. Edit and delete then close the
                    // screen, while a new entry keeps it open for the next house.
                    if (RecCnt > 0) {tvMessage.setText("OK, Uploaded Successfully");
                        Toast.makeText(HouseMaster.this, "House Updated:"+etName.getText().toString().toUpperCase(), Toast.LENGTH_LONG).show();
                        ClearScreen();
                    }else{  Toast.makeText(HouseMaster.this,"Error In Saving", Toast.LENGTH_LONG).show();
                    }
                    if (db.isOpen()) db.close();
                    if (!Action.equals("New")) {  finish();  }
                }else{Toast.makeText(HouseMaster.this, "House upload failed", Toast.LENGTH_LONG).show();  }
            }
            // Reached after every outcome, so the dialog is never left open.
            progressDialog.dismiss();
        }
        @Override
        protected void onProgressUpdate(String... text) {progressDialog.setMessage(text[0]); }
    }

}
