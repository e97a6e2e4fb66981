/*
 * Signs a user in, either against the local Users table or, on the first run or whenever the
 * network is up, through a remote check of the family code and credentials. The sign-in button's
 * click handler validates the form and picks the path. ClientSetup posts the credentials off the
 * UI thread and copies the returned values into the settings table. Its onPostExecute stores a
 * salted hash in Users, marks the first login done and then runs the same attemptLogin used
 * offline. attemptLogin checks credentials through validateLogin, and on success WriteLogin
 * records the user and, optionally, the saved-credentials file that onCreate reads back. Fields
 * such as cocode, coid, mAppID and usergroup are shared between onCreate, onResume and the
 * background task.
 */
package com.tornera.familytree;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    DBHelper mydb;
    Functions myfunctions = new Functions();
    TextView mUserNameView;
    EditText mPasswordView;
    View myview;
    Button SignInButton;
    EditText edcocode;
    /**
     * cocode holds the family code, loaded from settings or replaced by the typed code on a first
     * login; murl is the base address of the remote check, coid the stored company id, and mAppID
     * the device id that onResume builds.
     */
    String cocode, murl, mAppID, coid;
    String usergroup, lastlogincheck;
    Integer mcoID = 0;
    /**
     * Stays true until a First_Login row exists in settings; while true, the family code field is
     * shown and the click handler always takes the online path.
     */
    private boolean isFirstLogin = false;
    private ProgressDialog progressDialog;
    private CheckBox mchksaveup;

    private static final int PERMISSIONS_REQUEST_READ_PHONE_STATE = 999;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mydb = new DBHelper(this);

        mUserNameView = findViewById(R.id.username);
        mPasswordView = findViewById(R.id.password);
        mchksaveup = findViewById(R.id.chksaveup);
        edcocode = findViewById(R.id.edcocode);
        SignInButton = findViewById(R.id.buttonLogIn);
        myview = findViewById(R.id.defview);

        murl = mydb.GetSetting("web_url", "https://familysync.example/myfamily", "url for web sync", "String", 507, 0);
        coid = mydb.GetSetting("web_co_id", "", "web_co_id", "String", 507, 0);

        cocode = mydb.GetSetting("web_CoCode", "", "Company Web Code", "String", 507, 0);
        String companyname = mydb.GetSetting("Company_Name", "", "Family Name", "String", 505, 0);
        String cliname = mydb.GetSetting("client_name", "", "Client name", "String", 502, 0);
        String comaddress = mydb.GetSetting("Company_Add", "", "Company Address", "String", 506, 0);
        String memid = mydb.GetSetting("mem_id", "", "Member ID", "String", 506, 0);
        String memname = mydb.GetSetting("mem_name", "", "Member Name", "String", 506, 0);
        String imageView = mydb.GetSetting("ViewStyle", "0", "Product view style 0-auto,1=list ,2 image", "String", 506, 0);

        // usergroup is read at the end of onCreate to decide the heading, and ClientSetup may
        // overwrite it with the server's value before the user row is saved.
        usergroup = mydb.GetSetting("user_group", "0", "User Group(0=Member,1=Admin,9=Super)", "String", 501, 0);
        lastlogincheck = mydb.GetSetting("login_check_date", "", "Last login check date", "String", 501, 0);

        String apptype = mydb.GetSetting("app_type", "FAM", "App Type FAM/VOT", "String", 506, 0);

        // Passing false only reads the marker; the First_Login row is inserted only when
        // ClientSetup succeeds and calls this with true.
        isFirstLogin = CheckifFirstLogin(false);

        // After the first login the code field is hidden, and the click handler treats a hidden
        // field as a signal to reuse the stored coid instead.
        if (!isFirstLogin) {
            SignInButton.setText("Login");
            edcocode.setVisibility(View.GONE);
        }

        // Set up the login form.
        SignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Clears errors left by an earlier attempt so only the current problems are shown.
                mUserNameView.setError(null);
                mPasswordView.setError(null);
                edcocode.setError(null);

                String mUserName = mUserNameView.getText().toString();
                String mPassword = mPasswordView.getText().toString();

                // These trimmed checks reject input made only of spaces, which attemptLogin's
                // TextUtils.isEmpty checks would let through.
                if (mUserName.trim().isEmpty()) {
                    mUserNameView.setError("Mobile / email Required");
                    return;
                }
                if (mPassword.trim().isEmpty()) {
                    mPasswordView.setError("Password Required");
                    return;
                }
                //check network availibitlity
                if (isFirstLogin || myfunctions.isNetworkAvailable(LoginActivity.this)) {
                    // and validate code
                    if (edcocode.getVisibility() == View.VISIBLE) {
                        // An empty family code stops the attempt with both a snackbar and a field
                        // error, before any request is started.
                        if (edcocode.getText().toString().isEmpty()) {
                            Snackbar.make(v, "Please Enter Family code", Snackbar.LENGTH_LONG).setAction("OK", null).show();
                            edcocode.setError("Family Code Required");
                            return;
                        }
                        // Spaces are removed and the cleaned value is written back, so "AB 12"
                        // becomes "AB12" in both cocode and the field the user sees.
                        cocode = edcocode.getText().toString();
                        cocode = cocode.replace(" ", "");
                        edcocode.setText(cocode);
                    } else {
                        // Parses the stored web_co_id; Integer.parseInt throws
                        // NumberFormatException if that setting is empty or not numeric.
                        mcoID = Integer.parseInt(coid);
                    }

                    // Disabled so a second tap cannot start another ClientSetup while one is
                    // running; onPostExecute enables it again on every outcome.
                    SignInButton.setEnabled(false);
                    new ClientSetup().execute();
                } else {
                    // Offline after the first login: only the local Users table is checked, and on
                    // success MainActivity is opened with the fromlogin extra and this activity is
                    // finished, so back does not return here.
                    if (attemptLogin()) {
                        Intent mainactIntent = new Intent(getApplicationContext(), MainActivity.class);
                        mainactIntent.putExtra("fromlogin","True");
                        startActivity(mainactIntent);
                        finish();
                    }
                }
            }
        });

        //check if a saved login exists

        File savefile = new File(getApplicationContext().getFilesDir(), "usersave.log");
        if (savefile.exists()) {
            try {
                RandomAccessFile rdfi = new RandomAccessFile(savefile, "r");
                // The whole file is read into memory at once; its length is cast to int for the
                // buffer size.
                byte[] bytes = new byte[(int) rdfi.length()];
                rdfi.readFully(bytes);
                rdfi.close();
                String filedata = new String(bytes);
                // A file without the separator yields one element, so only the user name is
                // restored and the password field stays empty.
                String[] splitdata = filedata.split("\u255D");
                if (splitdata.length > 0) {
                    mUserNameView.setText(myfunctions.decrypt(splitdata[0]));
                }
                if (splitdata.length > 1) {
                    mPasswordView.setText(myfunctions.decrypt(splitdata[1]));
                }
                mchksaveup.setChecked(true);

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        myfunctions.CreateAppFolder("myfamily", this);

        //set Heading

        TextView LogotextView1 = findViewById(R.id.tvCoName);
        TextView LogotextView2 = findViewById(R.id.tvCustName);
        LogotextView1.setText(companyname);
        // The client name line of the heading is filled only for user group "1".
        if (usergroup.equals("1")) {
            LogotextView2.setText(cliname);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate and before any click can be handled, so mAppID is set by the time
        // ClientSetup posts it as AppID; it is rebuilt from the Android ID and install ID on every
        // resume.
        String getid = myfunctions.GetAndroidID(getApplicationContext());
        String getiid = myfunctions.GetInstallID(getApplicationContext());
        mAppID = myfunctions.GetAppID("", getid, getiid);
    }

    /**
     * Returns true only when validateLogin finds a user group, in which case WriteLogin has
     * already written the login files. Both fields are checked so both can show errors at once,
     * and because the user name is checked last, it receives focus when both are empty.
     */
    private Boolean attemptLogin() {

        // Reset errors.
        mUserNameView.setError(null);
        mPasswordView.setError(null);

        // Store values at the time of the login attempt.
        String username = mUserNameView.getText().toString();
        String password = mPasswordView.getText().toString();
        Boolean vresult = false;

        boolean cancel = false;
        View focusView = null;

        // Check for a valid password
        if (TextUtils.isEmpty(password)) {
            mPasswordView.setError("password  required");
            focusView = mPasswordView;
            cancel = true;
        }

        // Check for a valid mobile/email
        if (TextUtils.isEmpty(username)) {
            mUserNameView.setError("Mobile/email required");
            focusView = mUserNameView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            int usrgroup = validateLogin(username, password);
            // -1 covers both an unknown user name and a wrong password, so both fields get the
            // same error.
            if (usrgroup == -1) { //invalid
                mUserNameView.setError("please check");
                mPasswordView.setError("please check");
            } else {
                WriteLogin(usrgroup, username, password);
                vresult = true;
            }
        }
        return vresult;
    }

    // function used to test  login
    private int validateLogin(String mUsername, String mPassword) {
        // Looks up the trimmed user name case-insensitively and returns its USER_GROUP, or -1. The
        // stored value is passed to HashPassword and the result compared with it, so a match means
        // the typed password reproduces the stored hash.
        SQLiteDatabase db = mydb.getReadableDatabase();
        String qrystr = "Select USER_GROUP, PASSWORD from Users where user_name = ? COLLATE NOCASE;";
        Cursor cur = db.rawQuery(qrystr, new String[]{mUsername.trim()});
        int res = -1;
        // Only the first matching row is checked when several names differ only by case.
        if (cur.moveToFirst()) { //yes
            String stored = cur.getString(1);
            if (myfunctions.HashPassword(mPassword.trim(), stored).equals(stored)) {
                res = cur.getInt(0);
            } else if (stored != null && !stored.contains(":") && stored.equals(mPassword.trim())) {
                // a password kept in plain text before hashing: accepted once, and hashed now
                res = cur.getInt(0);
                // The update is keyed on the old plain value as well as the name, so only that
                // row's plain text is replaced, with a fresh hash made with null in place of a
                // stored value.
                db.execSQL("update Users set password=? where password=? and user_name = ? COLLATE NOCASE;",
                        new Object[]{myfunctions.HashPassword(stored, null), stored, mUsername.trim()});
            }
        }
        cur.close();
        db.close();
        return res;
    }

    /**
     * loginInfo.log receives the encrypted concatenation of group and name with no separator:
     * group 1 and user 9876 give encrypt("19876"). Any exception is rethrown unchecked, so a
     * failed write ends the login with a crash rather than a false result.
     */
    private void WriteLogin(int usergroup, String username, String password) {
        try {
            File lfile = new File(getApplicationContext().getFilesDir(), "loginInfo.log");
            String loginuser, saveuser;
            if (lfile.exists()) {
                lfile.delete();
            }
            FileOutputStream fOut = new FileOutputStream(lfile);

            loginuser = usergroup + username;
            loginuser = myfunctions.encrypt(loginuser);

            fOut.write(loginuser.getBytes());
            fOut.close();

            // create encrypted user save file

            if (mchksaveup.isChecked()) {
                saveuser = myfunctions.encrypt(username) + "\u255D" + myfunctions.encrypt(password);


                File userfile = new File(getApplicationContext().getFilesDir(), "usersave.log");//user save file
                if (userfile.exists()) {
                    userfile.delete();
                }

                FileOutputStream uOut = new FileOutputStream(userfile);
                uOut.write(saveuser.getBytes());
                uOut.close();
            } else {
                // An unticked box removes any credentials saved earlier, so they are not offered
                // on the next start.
                File userfile = new File(getApplicationContext().getFilesDir(), "usersave.log");//user save file
                if (userfile.exists()) {
                    userfile.delete();// No need to save file then
                }
            }

        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Returns true when no First_Login row exists. With setfirstrun true it also inserts that row,
     * so every later call returns false. The early return closes the cursor and database itself,
     * because the code below it is skipped.
     */
    private Boolean CheckifFirstLogin(Boolean setfirstrun) {
        SQLiteDatabase db = mydb.getWritableDatabase();
        String qrystr = "select * from settings where set_name like 'First_Login' ";
        Cursor cur = db.rawQuery(qrystr, null);
        Boolean res = true;
        if (cur.moveToFirst()) { //yes
            res = false;
            cur.close();
            db.close();
            return res;
        }
        cur.close();
        if (setfirstrun) {
            // Reached only when the row is absent, so repeated calls with true never add a second
            // row.
            db.execSQL("insert into settings (SET_NAME,SET_VALUE,VALUE_TYPE,DESCRIPTION) values ('First_Login'," +
                    "'True','String','First login ')");
        }
        db.close();
        return res;
    }

    /*Checks the family code and user against the web server and stores the returned settings*/
    private class ClientSetup extends AsyncTask<String, String, String> {

        /**
         * Captured when the task object is created on the UI thread, so edits made during the
         * request change neither what is sent nor what is stored afterwards.
         */
        String username = mUserNameView.getText().toString();
        String password = mPasswordView.getText().toString();

        @Override
        protected String doInBackground(String... urlparm) {
            // On a first login the click handler skips its network check, so this is where a
            // missing connection is reported for that path.
            if (!myfunctions.isNetworkAvailable(LoginActivity.this)) {
                return "Error : Please Check your internet connetion";
            }
            String httpresult = "";
            // After the first login, cocode comes from the stored web_CoCode setting rather than
            // from the hidden field.
            if (cocode.isEmpty()) {
                return "Error : Invalid Family Code";
            }
            String linkpath = murl + "/cl_checkclient.php";
            URL linkurl = null;
            BufferedReader reader = null;
            HttpURLConnection conn = null;
            JSONObject postjson = new JSONObject();
            try {

                // These four values are turned into the form body by getPostDataString and written
                // to the connection below.
                postjson.put("AppID", mAppID);
                postjson.put("CoCode", cocode);
                postjson.put("User_Name", username);
                postjson.put("Pass_Word", password);

                linkurl = new URL(linkpath);

            } catch (MalformedURLException e) {
                e.printStackTrace();
                return "Error:" + e.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                conn = (HttpURLConnection) linkurl.openConnection();
                // The connect and read phases each give up after 15 seconds and raise an
                // IOException, which the handler below turns into an error string.
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                // This prefix is put in front of the response code or exception message in the
                // error strings returned below.
                httpresult = "Connection Error : ";
            } catch (IOException e) {
                e.printStackTrace();
                return "Error:" + e.toString();
            }

            try {
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(myfunctions.getPostDataString(postjson));
                writer.flush();
                writer.close();
                os.close();
                int responseCode = conn.getResponseCode();
                // Only a 200 response is read; its lines are joined without newlines before being
                // parsed as one JSON object.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream input = conn.getInputStream();
                    reader = new BufferedReader(new InputStreamReader(input));
                    String line = "";
                    StringBuilder responseOutput = new StringBuilder();
                    while ((line = reader.readLine()) != null) {
                        responseOutput.append(line);
                    }
                    httpresult = responseOutput.toString();
                    if (httpresult.isEmpty()) {
                        return "Error: No response data";
                    }

                    //Update data
                    JSONObject jObject = new JSONObject(httpresult);
                    SQLiteDatabase db = mydb.getWritableDatabase();

                    String resMsg = jObject.getString("message");
                    // On success, each returned field is copied into its matching settings row,
                    // and the not-like clause skips rows that already hold that value. A missing
                    // key makes getString throw a JSONException that escapes the inner catch. The
                    // task then returns an error, but settings written before that key stay
                    // changed.
                    if (jObject.getInt("success") == 1) {
                        try {

                            String restat = jObject.getString("user_group");
                            if (restat != null) {
                                usergroup=restat;
                                db.execSQL("update settings set set_value=? where set_name " +
                                        "like 'user_group' and set_value not like ?", new Object[]{restat, restat});
                            }
                            restat = jObject.getString("mem_id");
                            if (restat != null) {
                                db.execSQL("update settings set set_value=? where set_name " +
                                        "like 'mem_id' and set_value not like ?", new Object[]{restat, restat});
                            }
                            restat = jObject.getString("mem_name");
                            if (restat != null) {
                                db.execSQL("update settings set set_value=? where set_name " +
                                        "like 'mem_name' and set_value not like ?", new Object[]{restat, restat});
                            }
                            restat = jObject.getString("comp_id");
                            if (restat != null) {
                                db.execSQL("update settings set set_value=? where set_name " +
                                        "like 'web_co_id' and set_value not like ?", new Object[]{restat, restat});
                            }
                            restat = jObject.getString("comp_name");
                            if (restat != null) {
                                db.execSQL("update settings set set_value=? where set_name " +
                                        "like 'Company_Name' and set_value not like ?", new Object[]{restat, restat});
                            }
                            restat = jObject.getString("comp_code");
                            if (restat != null) {
                                db.execSQL("update settings set set_value=? where set_name " +
                                        "like 'web_CoCode' and set_value not like ?", new Object[]{restat, restat});
                            }
                            restat = jObject.getString("view_style");
                            if (restat !=null){
                                db.execSQL("update settings set set_value=? where set_name " +
                                        "like 'ViewStyle' and set_value not like ?", new Object[]{restat, restat});
                            }
                            restat = jObject.getString("app_type");
                            if (restat != null) {
                                db.execSQL("update settings set set_value=? where set_name " +
                                        "like 'app_type' and set_value not like ?", new Object[]{restat, restat});
                                // App type VOT forces user group "1" in both the field and the
                                // settings row, overriding the user_group returned above.
                                if (restat.equals("VOT")){
                                    usergroup="1";
                                    db.execSQL("update settings set set_value='" + "1" + "' where set_name " +
                                            "like 'user_group' and set_value not like ?", new Object[]{restat});
                                }
                            }
                        } catch (SQLiteException se) {
                            return "Error : db update -" + se.toString();
                        }
                    } else if (jObject.getInt("success") == 0) { //Validation error inactive ,cocode etc
                        // Results 0 and -1 both set Client_Inactive to True and return the server
                        // message; any other value returns the message without setting that flag.
                        db.execSQL("update settings set set_value='" + "True" + "' where set_name like 'Client_Inactive'");
                        return "Error: " + resMsg + "\n contact Admin";

                    } else if (jObject.getInt("success") == -1) { //failed with error
                        db.execSQL("update settings set set_value='" + "True" + "' where set_name like 'Client_Inactive'");
                        return "Error:"+jObject.getString("message")+"\n contact Admin :";
                    }else{ //failed with error
                        return "Error:"+jObject.getString("message")+"\n contact Admin :";
                    }
                    // "OK" is the only result that onPostExecute treats as success.
                    return "OK"; //Success
                }
                // A 423 response adds an extra note. Other codes yield, for example,
                // "Error:Connection Error : 500", while 423 yields "Error:Connection Error : ,
                // server down or unreachable 423".
                if (responseCode == 423) {
                    httpresult = "Connection Error : ";
                    httpresult += ", server down or unreachable ";
                }
                return "Error:" + httpresult + responseCode;
            } catch (IOException e) {
                e.printStackTrace();
                return "Error:" + httpresult + e.getMessage();
            } catch (JSONException e) {
                e.printStackTrace();
                return "Error:" + httpresult + e.getMessage();
            } catch (Exception e) {
                e.printStackTrace();
                return "Error:" + httpresult + e.getMessage();
            } finally {
                // Runs on every exit after the connection was opened, including successful returns
                // and caught exceptions.
                conn.disconnect();
            }
        }//do in background

        @Override
        protected void onPreExecute() {
            // Shown on the UI thread before the background work starts and dismissed in
            // onPostExecute, whatever the result.
            progressDialog = ProgressDialog.show(LoginActivity.this, "",
                    "Connecting..., please wait");
        }

        @Override
        protected void onPostExecute(String result) {
            // Keeps the dialog visible for two more seconds before the result is shown.
            SystemClock.sleep(2000);
            progressDialog.dismiss();
            // Today's date as eight digits, year then month then day; it is stored as
            // login_check_date only after a successful check.
            String mtoday = new SimpleDateFormat("yyyyMMdd").format(new Date());
            SQLiteDatabase dbw = mydb.getWritableDatabase();
            if (!result.equals("OK")) {
                Snackbar.make(myview, "Login Failed : " + result, Snackbar.LENGTH_LONG).setAction("OK", null).show();
                // On failure the check date is cleared and the button is re-enabled so the user
                // can retry.
                dbw.execSQL("update settings set set_value= '' where set_name like 'login_check_date'");
                SignInButton.setEnabled(true);
                return;
            }
            //Sync client details
            dbw.execSQL("update settings set set_value=" + mtoday + " where set_name like 'login_check_date'");
            // An existing row for the trimmed name gets the new hash and group; otherwise a new
            // row is inserted.
            String cliqry = "Select * from users where user_name=?"; //check if already exist
            // kept trimmed, as attemptLogin compares them, and the password only as a salted hash
            String passhash = myfunctions.HashPassword(password.trim(), null);
            Cursor cur = dbw.rawQuery(cliqry, new String[]{username.trim()});
            if (cur.moveToFirst()) { // update user
                dbw.execSQL("update users set password=?,user_group=? where user_name=?;",
                        new Object[]{passhash, usergroup, username.trim()});
            } else { // insert user
                dbw.execSQL("insert into users (user_name,password,user_group) values(?,?,?)",
                        new Object[]{username.trim(), passhash, usergroup});
            }
            cur.close();
            // Marks the first login as done. The re-read below then gives false, so later taps
            // hide nothing new but can fall back to the offline check.
            CheckifFirstLogin(true);
            SignInButton.setText("Login");
            // The save box is shown so the user can choose to keep credentials after the first
            // successful sign-in.
            mchksaveup.setVisibility(View.VISIBLE);
            isFirstLogin = CheckifFirstLogin(false);
            SignInButton.setEnabled(true);
            // Checks the hash just stored against the typed password through the same local path,
            // which also writes the login files before MainActivity opens.
            if (attemptLogin()) {
                Intent mainactIntent = new Intent(getApplicationContext(), MainActivity.class);
                mainactIntent.putExtra("fromlogin","True");
                startActivity(mainactIntent);
                finish();
            }

        }

        @Override
        protected void onProgressUpdate(String... text) {
            // Replaces the dialog text with the first value passed to the update.
            progressDialog.setMessage(text[0]);
        }
    }


}
