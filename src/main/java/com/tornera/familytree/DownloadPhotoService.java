/*
 * Runs as a background service that copies member photos from a web server into the local Members
 * table. Each start shows a notice; then on the worker thread DownloadPhotos reads the server
 * address, company id and last photo time from settings and posts them to get the list of members
 * whose photos changed. It then fetches each photo in turn over a fresh POST connection and stores
 * it as PNG bytes in that member's IMAGE1 column, moving the stored photo time forward with each
 * row updated. The text it returns is shown as a toast on the main thread.
 */
package com.tornera.familytree;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService queues start intents and hands them one at a time to onHandleIntent on a single
 * worker thread, so two starts never download at the same time.
 */
public class DownloadPhotoService extends IntentService {
    Functions myfunctions = new Functions();

    public DownloadPhotoService() {
        super("PhotoDownload");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, so this toast can be shown directly, before the
        // intent is queued for the worker.
        Toast.makeText(this, "Photos, will be downloaded shortly", Toast.LENGTH_LONG).show();
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // Blocks the worker thread for the whole download; the result is empty when there is no
        // network or nothing changed, which gives an empty toast.
        final String result = DownloadPhotos(this);
        final Context appContext = getApplicationContext();
        // Toasts need a looper, so show the result on the main thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(appContext, result, Toast.LENGTH_LONG).show();
            }
        });
    }

    public String DownloadPhotos(Context context) {
        // Without a network the method returns an empty string at once, before touching the
        // database.
        if (!myfunctions.isNetworkAvailable(context)) return "";
        try {
            DBHelper myhelper = new DBHelper(context);
            // Each GetSetting call also creates its setting with the given default if missing, so
            // a first run stores an empty web_url, company id "0" and photo time "1".
            String web_url = myhelper.GetSetting("web_url", "", "url for web sync", "String", 453, 0);
            String co_id = myhelper.GetSetting("web_co_id", "0", " web_co_id", "String", 507, 0);
            String time_local = myhelper.GetSetting("timephedit_local", "1", "Photo last edit time Local", "Boolean", 506, 0);
            HttpURLConnection conn = null;
            JSONObject listParams = new JSONObject();
            try {
                // The list request sends the stored photo time and company id, encoded by
                // getPostDataString.
                listParams.put("PhotoTime", time_local);
                listParams.put("comp_id", co_id);
            } catch (JSONException ex) {
                return "Error:" + ex.getMessage();
            }
            try {
                conn = (HttpURLConnection) new URL(web_url + "/cl_getphotolist.php").openConnection();
                // Both timeouts are 15 seconds, given in milliseconds.
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setDoInput(true);
            } catch (MalformedURLException ex) {
                ex.printStackTrace();
                return "Error:" + ex.getMessage();
            } catch (IOException ex) {
                ex.printStackTrace();
                return "Error: IO";
            }
            try {
                OutputStream output = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(output, "UTF-8"));
                writer.write(myfunctions.getPostDataString(listParams));
                writer.flush();
                writer.close();
                output.close();
                // getResponseCode sends the request written above and waits for the status; any
                // status other than 200 returns that code in the message.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    //Read the server send json array object
                    String line;
                    InputStream input = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                    StringBuilder sb = new StringBuilder();
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    JSONArray responseArr;
                    JSONObject jsonObject;
                    String response = sb.toString();
                    // An empty body, or any body containing the text NoData, means nothing to
                    // update and returns an empty string.
                    if (!response.isEmpty() && !response.contains("NoData")) {
                        //update photos
                        try {
                            // The body must be a JSON array of objects, each with _id and
                            // photo_edit_time; a missing key or another shape raises
                            // JSONException, which returns the raw body with the error, keeping
                            // any photos already stored earlier in the loop.
                            responseArr = new JSONArray(response);
                            for (int i = 0; i < responseArr.length(); i++) {
                                jsonObject = responseArr.getJSONObject(i);
                                //Get the photo
                                URL url = new URL(web_url + "/cl_getphoto.php");
                                JSONObject postDataParams = new JSONObject();
                                postDataParams.put("CoID", co_id.toString());
                                // Only the first photo is requested: for a member with _id 12 the
                                // FileName is "12_1", matching the IMAGE1 column written below.
                                postDataParams.put("FileName", jsonObject.getString("_id") + "_1");
                                conn.disconnect();   // the list's or the previous photo's, read to the end
                                conn = (HttpURLConnection) url.openConnection();
                                conn.setDoOutput(true);
                                conn.setDoInput(true);
                                conn.setReadTimeout(15000);
                                conn.setConnectTimeout(15000);
                                conn.setRequestMethod("POST");
                                OutputStream os = conn.getOutputStream();
                                BufferedWriter writer1 = new BufferedWriter(
                                        new OutputStreamWriter(os, "UTF-8"));
                                writer1.write(myfunctions.getPostDataString(postDataParams));
                                writer1.flush();
                                writer1.close();
                                os.close();
                                int response_code = conn.getResponseCode();
                                if (response_code == HttpURLConnection.HTTP_OK) {
                                    // If the body does not decode as an image, image_bm is null
                                    // and IMAGE1 is set to null, clearing that member's stored
                                    // photo.
                                    Bitmap image_bm = BitmapFactory.decodeStream(conn.getInputStream());
                                    SQLiteDatabase db = myhelper.getWritableDatabase();
                                    byte[] image_byte_array = null;
                                    if (image_bm != null) {
                                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                        // PNG is lossless, so the quality value 100 has no effect;
                                        // the decoded image is stored re-encoded rather than as
                                        // the bytes the server sent.
                                        image_bm.compress(Bitmap.CompressFormat.PNG, 100, bos);
                                        image_byte_array = bos.toByteArray();
                                    }
                                    ContentValues updVal = new ContentValues();
                                    updVal.put("IMAGE1", image_byte_array);
                                    // The photo time moves forward only when a local member row
                                    // with that _id exists and was updated.
                                    if (db.update("members", updVal, " _id=? ", new String[]{jsonObject.getString("_id")}) > 0) {
                                        String temp = jsonObject.getString("photo_edit_time");
                                        // The update writes photo_edit_time into timephedit_local
                                        // unless the stored value already matches, so after the
                                        // loop the setting holds the time of the last member
                                        // updated, which the next list request sends.
                                        if (temp != null)
                                            db.execSQL("update settings set set_value=? " +
                                                    "where set_name like 'timephedit_local' and set_value not like ?",
                                                    new Object[]{temp, temp});
                                    }
                                }
                            }     //For Loop member
                            // Reached once every listed member was processed, including members
                            // whose photo request did not return 200 and were skipped.
                            return ("Photo update Finished");
                        } catch (final JSONException e) {
                            return (response + "\n" + e.toString());
                        }
                    } else {
                        return "";
                    }
                } else {
                    return "failed, error : " + conn.getResponseCode();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                // Network failures during the requests return the exception text; any other
                // exception falls through to the final return.
                return ex.toString();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                // conn is the last connection opened, the list's or the final photo's, and the
                // helper is closed on every path out of this block, including the returns inside
                // it.
                conn.disconnect();
                myhelper.close();
            }
        } catch (Exception ex) {
        }
        // Also reached when an exception was caught above, so this message alone does not mean
        // every photo was stored.
        return ("Photo update Finished");
    }

}
