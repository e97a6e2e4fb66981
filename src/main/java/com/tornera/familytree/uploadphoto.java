/*
 * Shows the member RecID's name and stored photo, and lets the user upload a replacement. Choose
 * opens the system picker, and onActivityResult decodes the picked image into chosenImage. Upload
 * runs PhotoUploadAsync, which turns the image into bytes and posts them as Base64 with the family
 * id and a file name. The upload counts as accepted only when the server returns RecID as Rec_No,
 * and only then are the same bytes written to IMAGE1. chosenImage is cleared afterwards, so
 * another upload needs a new choice.
 */
package com.tornera.familytree;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.InputStream;

import org.json.JSONObject;

/**
 * Shows a member's photo (Members.IMAGE1), lets the user pick another image and uploads it to the
 * server as "<RecID>_1"; after the server accepts it, it is stored in IMAGE1.
 */
public class uploadphoto extends AppCompatActivity {
    static final int PICK_IMAGE = 30;
    DBHelper mydb;
    /**
     * With no extra, "0" matches no member, so the title and photo stay as laid out.
     */
    String RecID = "0";
    ImageView imgPhoto;
    TextView tvMessage;
    Bitmap chosenImage;
    /**
     * Set on the background thread and read in onPostExecute, so the stored blob is exactly what
     * was sent.
     */
    byte[] chosenBytes;
    Functions myfunctions = new Functions();
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uploadphoto);
        mydb = new DBHelper(this);
        Bundle extras = getIntent().getExtras();
        if (extras != null) RecID = extras.getString("RecID", "0");

        imgPhoto = findViewById(R.id.imageViewPhoto);
        tvMessage = findViewById(R.id.tvMessage);

        Cursor c = mydb.getReadableDatabase().rawQuery("Select MEM_NAME, IMAGE1 from Members where _id=?", new String[]{RecID});
        if (c.moveToFirst()) {
            setTitle(c.getString(0));
            byte[] image = c.getBlob(1);
            // A missing or empty blob leaves the layout's own image.
            if (image != null && image.length > 0) {
                imgPhoto.setImageBitmap(BitmapFactory.decodeByteArray(image, 0, image.length));
            }
        }
        c.close();

        findViewById(R.id.buttonChoose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
                pick.setType("image/*");
                startActivityForResult(pick, PICK_IMAGE);
            }
        });
        findViewById(R.id.buttonUpload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops the upload until an image has been picked.
                if (chosenImage == null) {
                    tvMessage.setText("Please choose a photo first");
                    return;
                }
                new PhotoUploadAsync().execute();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or any other request, is ignored and keeps the earlier choice.
        if (requestCode != PICK_IMAGE || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        try {
            InputStream in = getContentResolver().openInputStream(data.getData());
            // decodeStream returns null for data that is not an image.
            Bitmap image = BitmapFactory.decodeStream(in);
            in.close();
            if (image == null) {
                tvMessage.setText("Error : Not an image");
                return;
            }
            chosenImage = image;
            imgPhoto.setImageBitmap(image);
            tvMessage.setText("");
        } catch (Exception e) {
            tvMessage.setText("Error:" + e.getMessage());
        }
    }

    private class PhotoUploadAsync extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            // Checked in the background; the error text ends up in tvMessage.
            if (!myfunctions.isNetworkAvailable(uploadphoto.this)) {
                return "Error : Please Check your internet connetion";
            }
            String wUrl = mydb.GetSetting("web_url", "", "url for web sync", "String", 453, 0);
            String CoID = mydb.GetSetting("web_co_id", "0", " web_co_id", "String", 507, 0);
            if (CoID.isEmpty() || CoID.equals("0")) return "Error : Invalid Family ID";
            try {
                chosenBytes = Functions.getImageBytes(chosenImage);
                JSONObject obj = new JSONObject();
                obj.put("CoID", CoID);
                // The member id plus "_1"; for example, member 4 gives "4_1".
                obj.put("FileName", RecID + "_1");
                obj.put("Image", Base64.encodeToString(chosenBytes, Base64.DEFAULT));
                String reply = myfunctions.PostToWeb(wUrl + "/cl_uploadphoto.php", obj);
                if (reply.isEmpty()) return "Error: No response from server";
                if (reply.startsWith("Error")) return reply;
                // A reply that is not JSON, or has no Rec_No, throws and is caught below as
                // "Error:...".
                return new JSONObject(reply).getString("Rec_No");
            } catch (Exception e) {
                return "Error:" + e.getMessage();
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(uploadphoto.this, "", "Uploading..., please wait");
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            // Any Rec_No other than RecID counts as failure; for example, "5" for RecID "4" shows
            // "Photo upload failed".
            if (!result.equals(RecID)) {
                tvMessage.setText(result.contains("Error") ? result : "Photo upload failed");
                return;
            }
            ContentValues cv = new ContentValues();
            cv.put("IMAGE1", chosenBytes);
            // The local copy changes only after the server has accepted the upload.
            mydb.getWritableDatabase().update("Members", cv, "_id=?", new String[]{RecID});
            chosenImage = null;
            tvMessage.setText("OK, Photo Uploaded");
        }
    }
}
