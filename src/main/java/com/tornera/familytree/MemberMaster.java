/*
 * Runs a form screen for adding, viewing, editing and deleting one member record: a person with a
 * house, a parent member and personal details. onCreate reads the Action and RecID extras. For a
 * new record it preselects a parent; otherwise it loads the stored row and locks the fields until
 * Edit is pressed. Saving and deleting go through SaveRec, which checks the input against the
 * local SQLite Members table and then starts MemberPostAsynch. That task posts the form to a web
 * endpoint and writes the same values locally only when the server answers with a positive record
 * number. The fields Action, RecID, mhouseID, masterID and DOBLongStr are shared by the selectors,
 * the date picker, the validation and the upload. When the app_type setting is "VOT", several
 * fields are hidden or repurposed.
 */
package com.tornera.familytree;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberMaster extends AppCompatActivity {
    /**
     * Request code for the house picker, matched against requestCode in onActivityResult;
     * RESULT_MEMBER below plays the same part for the parent picker.
     */
    static  Integer RESULT_HOUSE=10;
    static Integer RESULT_MEMBER=20;
    DBHelper mydb;
    Button btnphoto1,btneditmem;
    /**
     * Holds "New", "Edit" or "Del". It decides which buttons show, which checks SaveRec runs, the
     * "Action" value posted to the server and whether the local row is inserted, updated or
     * deleted.
     */
    String Action="New";
    /**
     * mhouseID and masterID hold the chosen house and parent ids, where "" or "0" means none
     * chosen. DOBLongStr holds the birth date as yyyyMMdd digits, or "0" before a date is known.
     */
    String RecID,mhouseID="",strDOB="0",masterID ="0",DOBLongStr="0";
    TextView tvCode,tvMessage,tvHName,tvArea,tvParent ;
    EditText etmem_name,etmobile,etemail,etDOB,etIDNo,etfather,etmother,eteduquali,etspouse,etspouseadd,etspousephone,etjobname,etjobplace,etapppass;
    RadioButton radiomale,radiofemale;
    RadioGroup rggender;
    Switch  swstudent,swmarried,swdead ;
    Button btnHouse,btnParent ;
    /**
     * Defaults to "FAM"; onCreate replaces it from the stored app_type setting, and "VOT" changes
     * hints, visibility and validation throughout.
     */
    String AppType="FAM";
    private ProgressDialog progressDialog;
    AutoCompleteTextView AutotextBloodGrp;
    /**
     * One adapter built from this list feeds both the single and the multi blood group fields.
     */
    String[] bloods = { "O+", "O-",
            "A+","A-", "B+", "B-","AB+",
            "AB-","NA" };

    Functions myfunctions=new Functions();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_master);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The up arrow this enables is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Without extras, Action stays "New" and RecID keeps its default.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            Action = extras.getString("Action", "New");
            RecID = extras.getString("RecID", "0");

        }

        tvCode =  findViewById(R.id.editTextHCode);
        tvHName =  findViewById(R.id.editTextHName);
        tvArea =  findViewById(R.id.editTextArea);
        tvMessage =  findViewById(R.id.tvMessage);
        tvParent =  findViewById(R.id.editTextParent);

        etmem_name =  findViewById(R.id.editTextMemName);
        etmobile =  findViewById(R.id.editTextMobile);
        etemail =  findViewById(R.id.editTextEmail);
        etDOB =  findViewById(R.id.editTextDOB);
        // No keyboard input type, so the date can only be set through the picker opened by the
        // click listener below.
        etDOB.setInputType(InputType.TYPE_NULL);

        etfather =  findViewById(R.id.editTFather);
        etmother =  findViewById(R.id.editTextMother);
        eteduquali =  findViewById(R.id.editTextEducation);
        etspouse =  findViewById(R.id.editTextSpouse);
        etspouseadd =  findViewById(R.id.editTextSpouseAdd);
        etspousephone =  findViewById(R.id.editTextSpousePhone);
        etjobname =  findViewById(R.id.editTextJob);
        etjobplace =  findViewById(R.id.editTextJobPlace);
        etapppass =  findViewById(R.id.editTextpassword);
        etIDNo =  findViewById(R.id.editTextIDNo);


        radiomale=findViewById(R.id.RadioMale);
        radiofemale=findViewById(R.id.RadioFemale);
        rggender=findViewById(R.id.RGGender);

        swdead =  findViewById(R.id.switchDead);
        swstudent =  findViewById(R.id.switchStudent);
        swmarried =  findViewById(R.id.switchMarried);

        btnHouse =  findViewById(R.id.buttonselecthouse);
        btnParent =  findViewById(R.id.buttonselectparent);
        btnphoto1 =  findViewById(R.id.buttonphoto1);
        Button btnDelete = findViewById(R.id.buttonDel);


        btneditmem =  findViewById(R.id.buttonEdit);



        // Code text is first passed through the shared character filter and then cut to 6
        // characters; filters apply in array order, so the limit counts the already replaced text.
        InputFilter codefilter = new InputFilter.LengthFilter(6);
        InputFilter[] codefilters = new InputFilter[]{filter,codefilter};
        tvCode.setFilters(codefilters);

        // House and area names get the same character filter with a 100 character limit.
        InputFilter namefilter = new InputFilter.LengthFilter(100);
        InputFilter[] namefilters = new InputFilter[]{ filter,namefilter};
        tvHName.setFilters(namefilters);
        tvArea.setFilters(namefilters);

        AutotextBloodGrp =  findViewById(R.id.AutoTextBloodGrp);

        MultiAutoCompleteTextView textView=findViewById(R.id.multiAutoCompleteTextView1);


        //Creating the instance of ArrayAdapter containing list of blood groups
        ArrayAdapter<String> adapter = new ArrayAdapter<String>
                (this,android.R.layout.simple_list_item_1,bloods);
        AutotextBloodGrp.setAdapter(adapter);//setting the adapter data into the AutoCompleteTextView
        // Suggestions appear after the first typed character.
        AutotextBloodGrp.setThreshold(1);

        textView.setAdapter(adapter);

        // The comma tokenizer lets several blood groups be chosen in one field, each completed
        // separately.
        textView.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());

        mydb=new DBHelper(this);
        // Reads the app type setting, falling back to "FAM".
        AppType =mydb.GetSetting( "app_type","FAM","App Type FAM/VOT","String",506,0);

        // In VOT mode the mobile field holds a serial number. The ID and blood group fields hold
        // ward numbers that SetHouse copies from the house row, so they are read only.
        if (AppType.equals("VOT")){
            etmobile.setHint("SL#");
            etDOB.setVisibility(View.GONE) ;
            swmarried.setVisibility(View.GONE) ;
            swdead.setVisibility(View.GONE) ;
            etIDNo.setHint("Ward #");
            etIDNo.setEnabled(false);
            AutotextBloodGrp.setHint("Ward #2");
            AutotextBloodGrp.setEnabled(false);

            eteduquali.setVisibility(View.GONE) ;
            etjobname.setVisibility(View.GONE) ;
            etspouseadd.setVisibility(View.GONE) ;
            etspousephone.setVisibility(View.GONE) ;
        }



        final Button btnsave = findViewById(R.id.buttonSaveAc);
        // A new record has no id yet, so edit, delete and photo are hidden; the MasterID extra
        // preselects the parent.
        if (Action.equals("New")) {
            btneditmem.setVisibility(View.INVISIBLE);
            btnDelete.setVisibility(View.INVISIBLE);
            btnphoto1.setVisibility(View.INVISIBLE);

            String MasterID = extras.getString("MasterID", "0");
            SetParent(MasterID);
        }
        else {
            // An existing record opens read only, and save stays hidden until Edit succeeds.
            LoadRecord();
            EnableField(false);
            btneditmem.setEnabled(true);
            btnsave.setVisibility(View.INVISIBLE);}


        btneditmem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The empty branch means allowed. A user group above 0 passes for any record;
                // otherwise UserAccesCheck must relate the user to the record's parent. Save and
                // delete repeat the same check.
                if(myfunctions.GetUserGroup(MemberMaster.this) > 0 || UserAccesCheck()){
                }
                else {Snackbar.make(view, "You are not authorized, Contact Admin", Snackbar.LENGTH_LONG)
                        .setAction("OK", null).show();
                    return;
                }
                // Switching Action to "Edit" makes SaveRec exclude this RecID from its duplicate
                // checks and makes the upload update the row instead of inserting it.
                Action="Edit";
                EnableField(true);
                btneditmem.setEnabled(false);
                btnsave.setVisibility(View.VISIBLE);
            }
        });


        btnsave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(myfunctions.GetUserGroup(MemberMaster.this) > 0 || UserAccesCheck()){
                }
                else {Snackbar.make(view, "You are not authorized, Contact Admin", Snackbar.LENGTH_LONG)
                        .setAction("OK", null).show();
                    return;
                }

                // SaveRec returns false on the first failed check and shows the reason; true only
                // means the upload was started.
                SaveRec();
            }
        });

        btnphoto1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the photo screen for this RecID, then closes this form with RESULT_OK and
                // From=MM, the same result the other exits return.
                Intent newScreen = new Intent(getApplicationContext(), uploadphoto.class);
                newScreen.putExtra("RecID", RecID);
                startActivity(newScreen);
                Intent returnIntent = new Intent();
                returnIntent.putExtra("From", "MM");
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            }
        });

        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(myfunctions.GetUserGroup(MemberMaster.this) > 0 || UserAccesCheck()){
                }
                else {Snackbar.make(view, "You are not authorized, Contact Admin", Snackbar.LENGTH_LONG)
                        .setAction("OK", null).show();
                    return;
                }
                // Asks for confirmation before deleting.
                new AlertDialog.Builder(MemberMaster.this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("Delete Member ?")
                        .setMessage("Are you sure to Delete "+tvHName.getText()+" ?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Action must be "Del" before SaveRec runs, because SaveRec then
                                // skips all checks and the upload sends "Del".
                                Action="Del";
                                SaveRec();
                            }

                        })
                        .setNegativeButton("No",null).show();
            }
        });


        btnHouse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // SelectHouse is opened in HOUSE mode; its HouseID extra comes back through
                // onActivityResult under RESULT_HOUSE.
                Intent newScreen = new Intent(getApplicationContext(), SelectHouse.class);
                newScreen.putExtra("Option","HOUSE");
                startActivityForResult(newScreen,RESULT_HOUSE);
            }
        });

        btnParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same picker in MEMBER mode; the chosen MemID becomes the parent through
                // SetParent.
                Intent newScreen = new Intent(getApplicationContext(), SelectHouse.class);
                newScreen.putExtra("Option","MEMBER");
                startActivityForResult(newScreen,RESULT_MEMBER);
            }
        });

        etDOB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker starts at today's date when no date is stored yet.
                final Calendar cldr = Calendar.getInstance();
                int day = cldr.get(Calendar.DAY_OF_MONTH);
                int month = cldr.get(Calendar.MONTH);
                int year = cldr.get(Calendar.YEAR);

                // Start the picker at the stored date (yyyyMMdd) when one exists
                if (DOBLongStr.equals("0")||DOBLongStr.isEmpty()) {}
                else{
                    // Example: DOBLongStr "19850312" gives year 1985, month 2 (the picker counts
                    // months from 0, so March) and day 12.
                    year = Integer.parseInt(TextUtils.substring(DOBLongStr, 0, 4));
                    month = Integer.parseInt(TextUtils.substring(DOBLongStr, 4, 6)) - 1;
                    day = Integer.parseInt(TextUtils.substring(DOBLongStr, 6, 8));
                }


                // DatePickerdialogue object
                DatePickerDialog picker = new DatePickerDialog(MemberMaster.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                                  int dayOfMonth) {
                                // The picker's zero-based month gets 1 added, and day and month
                                // are padded to two digits and the year to four. Example: 2001,
                                // month 0, day 5 gives DOBLongStr "20010105" and the text
                                // "05-01-2001".
                                DecimalFormat toFormatDay = new DecimalFormat("00");
                                String sday = toFormatDay.format(dayOfMonth);
                                String smonth = toFormatDay.format(monthOfYear + 1);

                                toFormatDay = new DecimalFormat("0000");
                                String syear = toFormatDay.format(year);
                                DOBLongStr = syear + smonth + sday;
                                etDOB.setText(sday + "-" + smonth + "-" + syear);
                            }
                        }, year, month, day);
                picker.setTitle("Select date");
                picker.show();

            }
        });



    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results under any other request code are ignored, and data is read only when the picker
        // returned RESULT_OK.
        if (requestCode==RESULT_HOUSE){
            if (resultCode==RESULT_OK){
                // SetHouse refreshes the house fields and sets mhouseID, or clears both when the
                // id is not found.
                String HouseID=data.getStringExtra("HouseID");
                SetHouse(HouseID);
            }
        }

        else if (requestCode==RESULT_MEMBER){

            if (resultCode==RESULT_OK){
                String MemID=data.getStringExtra("MemID");
                SetParent(MemID);
            }
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            // The up arrow closes without the confirmation that onBackPressed asks for in New or
            // Edit mode.
            case android.R.id.home:
                Intent returnIntent = new Intent();
                returnIntent.putExtra("From", "MM");
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
                break;

            default:
                break;
        }
        // Returns true for every item, so every menu selection counts as handled here.
        return true;
    }

    // Access is granted when the user is the parent or shares an ancestor with the parent
    private boolean UserAccesCheck() {
        // The user's own member id comes from the mem_id setting; an empty value, or a masterID
        // that SetParent cleared, denies access below.
        String UserMemberID =mydb.GetSetting( "mem_id","","Member ID","String",506,0);
        // No member id, or a parent not on this device, relates the user to no one
        if (UserMemberID.isEmpty() || masterID.isEmpty()) return false;
        if (masterID.equals(UserMemberID)) return true;
        // Each list collects the ancestors of one starting member by following Master_ID upward.
        // The starting member itself is not included. Each walk ends when GetParentID returns 0.
        ArrayList<Integer> arrMemUser=new ArrayList<>();
        ArrayList<Integer> arrMemMaster=new ArrayList<>();
        // Both ids are parsed as integers, so they must be numeric here.
        Integer myParent=Integer.parseInt(UserMemberID);
        do
        {
            myParent=GetParentID(myParent);
            if (myParent==0) break;
            arrMemUser.add(myParent);

        } while (true);

        myParent=Integer.parseInt(masterID);

        do
        {
            // Example: the user is 7 with parent 3, whose parent is 1, whose parent is 0, so
            // arrMemUser is [3,1]. masterID 5 has parent 1, so arrMemMaster is [1]. Both lists
            // hold 1, and access is granted.
            myParent=GetParentID(myParent);
            if (myParent==0) {
                 break;
            }
            arrMemMaster.add(myParent);

        } while (true);

        // Any single common ancestor is enough; order in the lists does not matter.
        for(int i=0;i<arrMemUser.size();i++){
            if (arrMemMaster.contains(arrMemUser.get(i)))return true;
        }
        return false;
    }

    /**
     * Returns the Master_ID stored for the member, or 0 when no row matches. It opens and closes
     * its own database handle on every call, so an ancestor walk costs one query per generation.
     */
    private  Integer GetParentID(Integer memberID){
        SQLiteDatabase db = mydb.getReadableDatabase();
        Cursor cur2 = db.rawQuery("Select Master_ID from members "+
                "where _id="+memberID+";",null);
        Integer resid=0;
        if (cur2.moveToFirst()){
            resid=cur2.getInt(0);}
        cur2.close();
        db.close();
        return resid;
    }



    /**
     * Shows the text as a long snackbar on the root layout.
     */
    private  void showmessage(String stmessage) {
        ConstraintLayout layout = findViewById(R.id.consview);
        Snackbar.make(layout , stmessage, Snackbar.LENGTH_LONG)
                .setAction("OK", null).show();

    }
    /**
     * Loads the house row for the id into the house name, code and area fields. In VOT mode it
     * also copies WARD_NO and HOUSE_NO into the ID and blood group fields.
     */
    private void SetHouse(String HouseID) {

        SQLiteDatabase db = mydb.getReadableDatabase();
        Cursor cur2 = db.rawQuery("Select * from houses "+
                "where _id="+HouseID+";",null);

        // The fields are cleared before the lookup, so an unknown id leaves them blank instead of
        // showing the previous house.
        tvArea.setText("");
        tvCode.setText("");
        tvHName.setText("");
        if (cur2.moveToFirst()){
            String HMName=cur2.getString(cur2.getColumnIndex("HOUSE_NAME"));
            String HCode=cur2.getString(cur2.getColumnIndex("HOUSE_CODE"));
            String Areaname=cur2.getString(cur2.getColumnIndex("AREA_NAME"));
            if (AppType.equals("VOT")){
                String  wardno=cur2.getString(cur2.getColumnIndex("WARD_NO"));
                String  houseno=cur2.getString(cur2.getColumnIndex("HOUSE_NO"));
                etIDNo.setText(wardno);
                AutotextBloodGrp.setText(houseno);
            }




            tvHName.setText(HMName);
            tvCode.setText(HCode);
            tvArea.setText(Areaname);
            mhouseID=HouseID;}
        else
        {
            // An empty mhouseID makes SaveRec stop with "Select House".
            mhouseID = "";
        }

        cur2.close();
        db.close();

    }

    /**
     * "0" or an empty id returns at once and leaves masterID and the parent field as they were. An
     * id with no members row clears masterID, which makes SaveRec ask for a parent and makes
     * UserAccesCheck deny access.
     */
    private void SetParent(String parentID) {
        if (parentID.equals("0") || parentID.isEmpty()) { return;}
        SQLiteDatabase db = mydb.getReadableDatabase();
        Cursor cur2 = db.rawQuery("Select * from members "+
                "where _id="+parentID+";",null);
        tvParent.setText("");
        if (cur2.moveToFirst()){
            String MemName=cur2.getString(cur2.getColumnIndex("MEM_NAME"));

            tvParent.setText(MemName);

            masterID=parentID;}
        else
        {
            masterID = "";
        }

        cur2.close();
        db.close();

    }



    /**
     * Turns every editable input and both picker buttons on or off together. In VOT mode the two
     * ward fields stay off in both cases, because SetHouse fills them.
     */
    private void EnableField(boolean enb) {
        etmem_name.setEnabled(enb);
        etmobile.setEnabled(enb);
        etemail.setEnabled(enb);
        etIDNo.setEnabled(enb);
        AutotextBloodGrp.setEnabled(enb);
        etDOB.setEnabled(enb);
        rggender.setEnabled(enb);
        etfather.setEnabled(enb);
        etmother.setEnabled(enb);
        swmarried.setEnabled(enb);
        eteduquali.setEnabled(enb);
        etspouse.setEnabled(enb);
        etspouseadd.setEnabled(enb);
        etspousephone.setEnabled(enb);

        swstudent.setEnabled(enb);
        etjobname.setEnabled(enb);
        etjobplace.setEnabled(enb);

        swdead.setEnabled(enb);
        etapppass.setEnabled(enb);

        btnHouse.setEnabled(enb);
        btnParent.setEnabled(enb);

        if (AppType.equals("VOT")){
            etIDNo.setEnabled(false);
            AutotextBloodGrp.setEnabled(false);
        }


    }

    /**
     * Fills the form from the Members row whose _id is RecID. It sets mhouseID and masterID from
     * that row, and the SetHouse and SetParent calls at the end replace the house, area and parent
     * texts with values read from their own tables.
     */
    private void LoadRecord() {
        SQLiteDatabase db = mydb.getWritableDatabase();
            Cursor cur2 = db.rawQuery("Select * from Members where _id=" +
                    RecID, null);
        if (cur2.moveToFirst()){
            tvHName.setText(cur2.getString(cur2.getColumnIndex("HOUSENAME")));
            tvArea.setText(cur2.getString(cur2.getColumnIndex("AREANAME")));

            mhouseID=cur2.getString(cur2.getColumnIndex("HOUSE_ID"));
            masterID=cur2.getString(cur2.getColumnIndex("MASTER_ID"));

            etmem_name.setText(cur2.getString(cur2.getColumnIndex("MEM_NAME")));
            etmobile.setText(cur2.getString(cur2.getColumnIndex("MOBILE")));
            etemail.setText(cur2.getString(cur2.getColumnIndex("EMAIL")));
            etIDNo.setText(cur2.getString(cur2.getColumnIndex("ID_NO")));
            AutotextBloodGrp.setText(cur2.getString(cur2.getColumnIndex("BLOOD_GRP")));

            // The DOB field is hidden in VOT mode, so the date is neither read nor shown there.
            if (!AppType.equals("VOT")){
            DOBLongStr=cur2.getString(cur2.getColumnIndex("DOB"));
            // A bare birth year is stored as yyyy; extend it to 1 January
            if (DOBLongStr.length()==4) DOBLongStr+="0101";
            // Example: a stored "1990" becomes "19900101" before it is parsed as a number for
            // display.
            etDOB.setText(myfunctions.FormatLongToDateStr(Long.parseLong(DOBLongStr)));}


            // Only "M" or "F" checks a radio button; any other value leaves both unchecked, and
            // SaveRec then demands a choice.
            String gen=cur2.getString(cur2.getColumnIndex("GENDER"));
            if (gen.equals("M")) radiomale.setChecked(true);
            if (gen.equals("F")) radiofemale.setChecked(true);

            etfather.setText(cur2.getString(cur2.getColumnIndex("FATHER_NAME")));
            etmother.setText(cur2.getString(cur2.getColumnIndex("MOTHER_NAME")));
            String mar=cur2.getString(cur2.getColumnIndex("MARRITAL_STATUS"));
            // A stored "1" means married. For LIFE_STATUS below the mapping is inverted: "0" turns
            // the dead switch on.
            if (mar.equals("1")) swmarried.setChecked(true); else swmarried.setChecked(false);
            eteduquali.setText(cur2.getString(cur2.getColumnIndex("EDU_QUALI")));
            etspouse.setText(cur2.getString(cur2.getColumnIndex("SPOUSE_NAME")));
            etspouseadd.setText(cur2.getString(cur2.getColumnIndex("SPOUSE_ADD")));
            etspousephone.setText(cur2.getString(cur2.getColumnIndex("SPOUSE_PHONE")));

            String stu=cur2.getString(cur2.getColumnIndex("IS_STUDENT"));
            if (stu.equals("1")) swstudent.setChecked(true); else swstudent.setChecked(false);

            etjobname.setText(cur2.getString(cur2.getColumnIndex("JOB_NAME")));
            etjobplace.setText(cur2.getString(cur2.getColumnIndex("JOB_PLACE")));

            String alive=cur2.getString(cur2.getColumnIndex("LIFE_STATUS"));
            if (alive.equals("0")) swdead.setChecked(true); else swdead.setChecked(false);

            etapppass.setText(cur2.getString(cur2.getColumnIndex("APP_PASS")));
            // These calls overwrite the HOUSENAME and AREANAME texts set above with the house
            // table's current values.
            SetHouse(mhouseID);
            SetParent(masterID);


        }
        cur2.close();
        db.close();
    }


    /**
     * Clears the previous field errors, then runs the checks: name, gender, house, parent, and
     * then the mode-specific date and uniqueness checks against the local Members table. The first
     * failure marks the field, shows a snackbar and returns false. Passing every check closes the
     * database and starts MemberPostAsynch.
     */
    public boolean SaveRec() {
        etmem_name.setError(null);
        etIDNo.setError(null);
        etDOB.setError(null);
        etmobile.setError(null);


        // Deletion needs no form checks and posts at once.
        if(Action.equals("Del")){
            new MemberPostAsynch().execute();
            return true;
        }


        String memname = etmem_name.getText().toString();

        if (memname.isEmpty())
        {
            etmem_name.setError("Name is required");
            showmessage("Name is required");
            return false;
        }

        if ( !radiomale.isChecked() && !radiofemale.isChecked())
        {
            showmessage("Select Male / Female ");

            return false;
        }
        // "0" and "" both mean no house was chosen, matching what SetHouse leaves behind.
        if (mhouseID.equals("0") || mhouseID.isEmpty()){
            showmessage("Select House");

            return false;
        }

        if (masterID.equals("0") || masterID.isEmpty()){
            showmessage("Select Parent");

            return false;
        }

        // A writable handle is opened for the duplicate lookups that follow.
        SQLiteDatabase db = mydb.getWritableDatabase();
        if (AppType.equals("VOT")){
            // The DOB field is hidden in this mode and gets today's yyyyMMdd text; the upload
            // sends DOBLongStr, not this text.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            etDOB.setText(sdf.format(new Date()));

            // In VOT mode the serial number is required and must not belong to another member.
            if (etmobile.getText().toString().equals("0") || etmobile.getText().toString().isEmpty())
            { etmobile.setError("SL#  required");
                showmessage("SL#  required");
                return  false;}
            String sqlext="Select mem_name from Members where MOBILE=? ";
            // When editing, the current row is excluded. Example: with RecID "12" the query
            // becomes "... where MOBILE=?  and _id <> 12;".
            if (Action.equals("Edit")) sqlext=sqlext+" and _id <> "+RecID+";";
            Cursor cur2 = db.rawQuery(sqlext, new String[]{etmobile.getText().toString().trim()});
            // Any match aborts the save and names the first member found in the message.
            if (cur2.getCount() > 0)
                if (cur2.moveToFirst()) {
                    etmobile.setError("SL# Already Exist :" + cur2.getString(0).toString());
                    showmessage("SL# Already Exist :" + cur2.getString(0).toString());
                    cur2.close();
                    return false;
                }

            cur2.close();

        }

        else {
            // Outside VOT mode a date is required; this text comes only from the picker.
            if (etDOB.getText().toString().isEmpty()) {
                etDOB.setError("Birth Year is required");
                showmessage("Birth Year is required");
                return false;
            }

            strDOB = etDOB.getText().toString();


            if (strDOB.equals("0") || strDOB.isEmpty()) {
                etDOB.setError("Birth Date required");
                showmessage("Birth Date required");
                return false;
            }


            String strMemName = etmem_name.getText().toString().trim();
            // A name must be unique only among children of the same parent; the same name under
            // another parent passes.
            String sqlfilter = "Select mem_name from Members where mem_name=? and master_id=" + masterID;
            if (!strMemName.isEmpty()) {
                if (Action.equals("Edit")) sqlfilter = sqlfilter + " and _id <> " + RecID + ";";
                Cursor cur2 = db.rawQuery(sqlfilter, new String[]{strMemName});
                if (cur2.getCount() > 0)
                    if (cur2.moveToFirst()) {
                        etmem_name.setError("Already Exist:" + cur2.getString(0).toString());
                        showmessage("Already Exist :" + cur2.getString(0).toString());
                        cur2.close();
                        return false;
                    }

                cur2.close();
            }

            // A blank mobile is allowed; a filled one must not appear on any other member.
            if (!etmobile.getText().toString().trim().isEmpty()) {
                String sqlext = "Select mem_name from Members where MOBILE=? ";

                if (Action.equals("Edit")) sqlext = sqlext + " and _id <> " + RecID + ";";

                Cursor cur2 = db.rawQuery(sqlext, new String[]{etmobile.getText().toString().trim()});
                if (cur2.getCount() > 0)
                    if (cur2.moveToFirst()) {
                        tvCode.setError("Phone Already Exist :" + cur2.getString(0).toString());
                        showmessage("Phone Already Exist :" + cur2.getString(0).toString());
                        cur2.close();
                        return false;
                    }

                cur2.close();
            }

            // Email is optional, but when filled it must exactly match no other member's address
            // after trimming.
            if (!etemail.getText().toString().trim().isEmpty()) {
                String sqltext = "Select mem_name from Members where email=? ";
                if (Action.equals("Edit")) sqltext = sqltext + " and _id <> " + RecID + ";";
                Cursor cur2 = db.rawQuery(sqltext, new String[]{etemail.getText().toString().trim()});
                if (cur2.getCount() > 0)
                    if (cur2.moveToFirst()) {
                        tvCode.setError("Email Already Exist :" + cur2.getString(0).toString());
                        showmessage("Email Already Exist :" + cur2.getString(0).toString());
                        cur2.close();
                        return false;
                    }

                cur2.close();
            }

        }
        // The handle is closed before the background upload starts.
        if (db.isOpen()) db.close();

        // The task reads the form fields itself, so SaveRec returns true before the server has
        // answered.
        new MemberPostAsynch().execute();
        return true;

    }

    @Override
    public void onBackPressed() {

        // New and Edit may hold unsaved input, so closing asks first; view mode closes at once.
        // Both paths return RESULT_OK with From=MM.
        if(Action.equals("New")|| Action.equals("Edit")){
            new AlertDialog.Builder(MemberMaster.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Close  ?")
                    .setMessage("Are you sure to Close  ?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            Intent returnIntent = new Intent();
                            returnIntent.putExtra("From", "MM");
                            setResult(Activity.RESULT_OK, returnIntent);
                            finish();
                        }

                    })
                    .setNegativeButton("No",null).show();

        }
        else {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("From", "MM");
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        }

    }

    /**
     * Runs after a successful upload. It clears the personal fields but keeps house, parent,
     * gender, the parents' names and the married and student switches, so another member of the
     * same house and parent can follow. In FAM mode it also clears ID and blood group, while in
     * VOT mode those come from the house and stay.
     */
    private void ClearScreen() {
        etmem_name.setText("");
        etmobile.setText("");
        etemail.setText("");
        etDOB.setText("");

        eteduquali.setText("");
        etspouse.setText("");
        etspouseadd.setText("");
        etspousephone.setText("");

        etjobname.setText("");
        etjobplace.setText("");

        swdead.setChecked(false);
        etapppass.setText("");
        if (AppType.equals("FAM")) {
            etIDNo.setText("");
            AutotextBloodGrp.setText("");
        }

    }

    // Replaces or strips characters that would disturb the posted data
    public InputFilter filter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Works on each inserted chunk of text and returns the replaced text. Example: "A&B
            // (x)?" becomes "A,B -x-": & turns to a comma, brackets to hyphens, and % and ? are
            // dropped.
            String checkMe = source.toString();
            if(checkMe.contains("&"))
                checkMe = checkMe.replace("&", ",");
            if(checkMe.contains("%"))
                checkMe = checkMe.replace("%", "");
            if(checkMe.contains("("))
                checkMe = checkMe.replace("(", "-");
            if(checkMe.contains(")"))
                checkMe = checkMe.replace(")", "-");
            if(checkMe.contains("["))
                checkMe = checkMe.replace("[", "-");
            if(checkMe.contains("]"))
                checkMe = checkMe.replace("]", "-");
            if(checkMe.contains("<"))
                checkMe = checkMe.replace("<", "-");
            if(checkMe.contains(">"))
                checkMe = checkMe.replace(">", "-");
            if(checkMe.contains("{"))
                checkMe = checkMe.replace("{", "-");
            if(checkMe.contains("}"))
                checkMe = checkMe.replace("}", "-");

            if(checkMe.contains("?"))
                checkMe = checkMe.replace("?", "");

            return checkMe;
        }
    };

    /**
     * Posts the whole form to web_url plus "/cl_post_members.php" on a background thread. On
     * success it returns the server's Rec_No as text. Otherwise it returns a message, and
     * onPostExecute decides from that string whether to write the Members row locally.
     */
    private class MemberPostAsynch extends AsyncTask<String, String, String> {
        URL url1 = null;


        @Override
        protected String doInBackground(String... voids) {
            String result = "";

            // Without a network the task ends with an error message before anything is built.
            if(!myfunctions.isNetworkAvailable(MemberMaster.this)){
                return "Error : Please Check your internet connetion";
            }


            // The posted AppID is derived from the device's Android id and install id.
            String androidid=myfunctions.GetAndroidID(getApplicationContext());
            String installid=myfunctions.GetInstallID(getApplicationContext());
            String appid=myfunctions.GetAppID("",androidid,installid);
            String  mem_id =mydb.GetSetting( "mem_id","","Member ID","String",506,0);
            String  mURL =mydb.GetSetting( "web_url","","url for web sync","String",453,0);
            // A missing company id ends the task with "Invalid Family ID". That text has no
            // "Error" in it, so onPostExecute fails to parse it as a number and shows "Member
            // upload failed".
            String  cmp_id =mydb.GetSetting( "web_co_id","0"," web_co_id","String",507,0);


            if (cmp_id.isEmpty() || cmp_id.equals("0"))
                return "Invalid Family ID";


            String  c_url =  mURL + "/cl_post_members.php";
            // The JSON object serves as a name-to-value map; getPostDataString turns it into the
            // request body.
            JSONObject postparams = new JSONObject();
            try {

                postparams.put("comp_id", cmp_id);
                postparams.put("AppID", appid);
                postparams.put("Action", Action);
                postparams.put("User_ID", mem_id);
                postparams.put("RecID", RecID);
                postparams.put("MASTER_ID", masterID);
                postparams.put("MEM_NAME", etmem_name.getText().toString().trim());
                postparams.put("PHONE", "");
                postparams.put("MOBILE", etmobile.getText().toString().trim());
                postparams.put("HOUSE_ID", mhouseID);
                postparams.put("EMAIL", etemail.getText().toString().trim());
                postparams.put("ID_NO", etIDNo.getText().toString().trim());
                postparams.put("BLOOD_GRP", AutotextBloodGrp.getText().toString().trim());
                // The date goes out in yyyyMMdd form from the picker, or "0" when none was set.
                postparams.put("DOB", DOBLongStr);

                // Gender is "M" unless the female button is checked.
                String mgen = "M";
                if (radiofemale.isChecked())  mgen = "F";
                postparams.put("GENDER", mgen);

                postparams.put("FATHER_NAME", etfather.getText().toString().trim());

                postparams.put("MOTHER_NAME", etmother.getText().toString().trim());

                String stmar = "0";
                if (swmarried.isChecked()) stmar = "1";
                postparams.put("MARRITAL_STATUS", stmar);

                postparams.put("EDU_QUALI", eteduquali.getText().toString().trim());

                postparams.put("SPOUSE_NAME", etspouse.getText().toString().trim());

                postparams.put("SPOUSE_ADD", etspouseadd.getText().toString().trim());

                postparams.put("SPOUSE_PHONE", etspousephone.getText().toString().trim());

                String stdst = "0";
                if (swstudent.isChecked()) stdst = "1";
                postparams.put("IS_STUDENT", stdst);

                postparams.put("JOB_NAME", etjobname.getText().toString().trim());

                postparams.put("JOB_PLACE", etjobplace.getText().toString().trim());

                // "1" means alive; the dead switch inverts it to "0".
                String slife = "1";
                if (swdead.isChecked()) slife = "0";
                postparams.put("LIFE_STATUS", slife);

                postparams.put("USER_GROUP", 0);

                postparams.put("APP_PASS", etapppass.getText().toString().trim());
                // House and area names are sent uppercase; the area is also trimmed.
                postparams.put("HOUSENAME", tvHName.getText().toString().toUpperCase());
                postparams.put("AREANAME", tvArea.getText().toString().trim().toUpperCase());


                url1 = new URL(c_url);


            } catch (MalformedURLException e) {
                e.printStackTrace();
                return "Error:" + e.toString();
            }catch (JSONException e) {
                e.printStackTrace();
            }
            HttpURLConnection conn ;
            try {
                conn = (HttpURLConnection) url1.openConnection();
                // The read timeout is 15 seconds and the connect timeout 10 seconds; hitting
                // either raises an IOException and ends in the generic "Error" below.
                conn.setReadTimeout(15000 /* milliseconds */);
                conn.setConnectTimeout(10000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setDoInput(true);
            } catch (IOException e) {
                e.printStackTrace();
                return "Error:" + e.toString();
            }

            try {
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(myfunctions.getPostDataString(postparams));

                writer.flush();
                writer.close();
                os.close();

                // Only an HTTP 200 reply is read; any other status is returned as an error
                // containing the code.
                int responseCode = conn.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream input = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                    StringBuilder response = new StringBuilder();
                    String line;

                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    result=response.toString();

                    // An empty body, or one containing "Error", is passed back as is. Anything
                    // else must be JSON with a Rec_No field, or the parse throws and the task
                    // returns "Error".
                    if(result.isEmpty())
                    { return"Error: No response from server";}
                    if (result.contains("Error"))
                        return result;

                    JSONObject jsonObject= new JSONObject(result);

                    return jsonObject.getString("Rec_No");

                } else {
                    return "Error :  unsuccessful Error Code" + responseCode;
                }


            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The connection is released on every path out of the try, including the early
                // returns.
                conn.disconnect();
            }

            // Reached only after an exception in the request or reply handling.
            return "Error";
        }
        @Override
        protected void onPreExecute() {
            // The dialog opens on the UI thread before the request and is dismissed at the end of
            // onPostExecute.
            progressDialog = ProgressDialog.show(MemberMaster.this, "", "Connecting..., please wait");
        }

        @Override
        protected void onPostExecute(String result) {
            // Any result containing "Error" is only shown in the message line; no local change is
            // made.
            if (result.contains("Error"))
                tvMessage.setText(result);
            else
            {
                // A result that is not a number leaves RecNo at 0, which leads to the upload
                // failure snackbar.
                Long RecNo=0L;
                try {
                    RecNo = Long.parseLong(result);
                } catch (Exception e){}

                if (RecNo>0){

                    // The local row mirrors the posted values, except that text is stored
                    // untrimmed and house and area names keep their typed case.
                    SQLiteDatabase newdb = mydb.getWritableDatabase();
                    ContentValues newRow = new ContentValues();
                    long RecCnt=0;
                    newRow.put("HOUSENAME", tvHName.getText().toString());
                    newRow.put("AREANAME",tvArea.getText().toString());
                    newRow.put("MASTER_ID",masterID);
                    newRow.put("MEM_NAME", etmem_name.getText().toString());
                    newRow.put("MOBILE",  etmobile.getText().toString());
                    newRow.put("HOUSE_ID", mhouseID);
                    newRow.put("EMAIL",  etemail.getText().toString());
                    newRow.put("PHONE", "");
                    newRow.put("ID_NO", etIDNo.getText().toString());
                    newRow.put("BLOOD_GRP", AutotextBloodGrp.getText().toString());
                    newRow.put("DOB", DOBLongStr);

                    String mgen = "M";
                    if (radiofemale.isChecked())  mgen = "F";
                    newRow.put("GENDER", mgen);
                    newRow.put("FATHER_NAME", etfather.getText().toString());
                    newRow.put("MOTHER_NAME", etmother.getText().toString());

                    String stmar = "0";
                    if (swmarried.isChecked()) stmar = "1";
                    newRow.put("MARRITAL_STATUS", stmar);
                    newRow.put("EDU_QUALI", eteduquali.getText().toString());
                    newRow.put("SPOUSE_NAME", etspouse.getText().toString());
                    newRow.put("SPOUSE_ADD", etspouseadd.getText().toString());
                    newRow.put("SPOUSE_PHONE", etspousephone.getText().toString());
                    String stdst = "0";
                    if (swstudent.isChecked()) stdst = "1";
                    newRow.put("IS_STUDENT", stdst);
                    newRow.put("JOB_NAME", etjobname.getText().toString());
                    newRow.put("JOB_PLACE", etjobplace.getText().toString());

                    String slife = "1";
                    if (swdead.isChecked()) slife = "0";
                    newRow.put("LIFE_STATUS", slife);
                    newRow.put("USER_GROUP", 0);
                    newRow.put("APP_PASS", etapppass.getText().toString());



                    // A new row takes the server's Rec_No as its _id, so local and server ids
                    // match. Edit updates the row whose _id equals the returned number, and Del
                    // deletes the row for RecID.
                    if(Action.equals("New")) {
                        newRow.put("_id", RecNo);
                        RecCnt=newdb.insert("Members", null, newRow);}
                    else if(Action.equals("Edit"))
                        RecCnt=newdb.update("Members", newRow, "_id = ?",new String[]{RecNo.toString()});
                    else if(Action.equals("Del")) {
                            newdb.execSQL("delete from Members where _id=" + RecID);
                        RecCnt=1;
                    }
                    // insert returns -1 and update returns 0 when nothing was written, and both
                    // lead to the "Error In Saving" snackbar.
                    if (RecCnt>0){
                        tvMessage.setText("OK, Uploaded Successfully");
                        Snackbar.make(findViewById(R.id.consview) , "Member Updated:"+etmem_name.getText().toString().toUpperCase(), Snackbar.LENGTH_LONG)
                                .setAction("OK", null).show();

                        ClearScreen();
                    }
                    else {

                                Snackbar.make(findViewById(R.id.consview) , "Error In Saving"+etmem_name.getText().toString().toUpperCase(), Snackbar.LENGTH_LONG)
                                .setAction("OK", null).show();
                    }
                    if (newdb.isOpen()) newdb.close();
                    // After a new record the form stays open and redisplays the kept house and
                    // parent for the next entry; Edit and Del return to the caller.
                    if(Action.equals("New")){
                        SetHouse (mhouseID);
                        SetParent(masterID);


                    }
                    else {
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("From", "MM");
                        setResult(Activity.RESULT_OK, returnIntent);
                        finish();
                    }

                }
                else{

                    Snackbar.make(findViewById(R.id.consview) , "Member upload failed"+etmem_name.getText().toString().toUpperCase(), Snackbar.LENGTH_LONG)
                            .setAction("OK", null).show();
                }
            }



            // Closes the dialog opened in onPreExecute on every result path.
            progressDialog.dismiss();
        }
        @Override
        protected  void onProgressUpdate(String... text){
            // Replaces the dialog text with the first progress value passed in.
            progressDialog.setMessage(text[0]);

        }
    }
}
