package com.tornera.familytree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/** Job 11: the member's photo, chosen, uploaded and stored. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadPhotoTest extends AppTestBase {

    private static Bitmap decode(byte[] png) {
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    @Test
    public void chosenImageIsUploadedAndStoredForTheMember() {
        signedIn("1", "FAM", "2", "1");
        download();
        uploadphoto a = start(uploadphoto.class, "RecID", "5");
        assertNull(((ImageView) a.findViewById(R.id.imageViewPhoto)).getDrawable());

        click(a, R.id.buttonChoose);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        Bitmap red = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/picked/1");
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));

        click(a, R.id.buttonUpload);
        waitFor(() -> text(a, R.id.tvMessage).length() > 0);
        assertEquals("OK, Photo Uploaded", text(a, R.id.tvMessage));
        assertEquals(Color.RED, decode(image1("5")).getPixel(5, 5));
        assertEquals(40, decode(server.photo("1", "5_1")).getWidth());

        // a new start shows the stored photo
        uploadphoto again = start(uploadphoto.class, "RecID", "5");
        assertEquals(40, ((ImageView) again.findViewById(R.id.imageViewPhoto)).getDrawable().getIntrinsicWidth());
    }

    @Test
    public void uploadIsRefusedWithoutAnImageNetworkOrServer() {
        signedIn("1", "FAM", "2", "1");
        download();
        uploadphoto a = start(uploadphoto.class, "RecID", "5");
        click(a, R.id.buttonUpload);
        assertEquals("Please choose a photo first", text(a, R.id.tvMessage));

        uploadphoto unknown = start(uploadphoto.class, "RecID", "99");
        unknown.chosenImage = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        click(unknown, R.id.buttonUpload);
        waitFor(() -> text(unknown, R.id.tvMessage).length() > 0);
        assertEquals("Error : Unknown member", text(unknown, R.id.tvMessage));

        a.chosenImage = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        offline();
        click(a, R.id.buttonUpload);
        waitFor(() -> text(a, R.id.tvMessage).startsWith("Error"));
        assertEquals("Error : Please Check your internet connetion", text(a, R.id.tvMessage));
        assertNull(image1("5"));
        assertNull(server.photo("1", "5_1"));
    }
}
