package com.tornera.familytree;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** The app's start (README's start command runs this class) and the push message service. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartAppTest extends AppTestBase {

    @Test
    public void loginScreenOpensOnFreshInstallWithFamilyCode() throws Exception {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().visible().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.edcocode).getVisibility());
        assertEquals("Sign In", text(a, R.id.buttonLogIn));

        View root = a.getWindow().getDecorView().getRootView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File png = new File("target/login-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Login screen (sync server stand-in at " + server.url() + ") saved to " + png);
    }

    @Test
    public void messagingEventReachesFirebaseMessageReceive() {
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
        assertEquals(1, found.size());
        assertEquals(FirebaseMessageReceive.class.getName(), found.get(0).serviceInfo.name);

        FirebaseMessageReceive service = Robolectric.buildService(FirebaseMessageReceive.class).create().get();
        service.onNewToken("token-1");
        Bundle notification = new Bundle();
        notification.putString("gcm.n.e", "1");
        notification.putString("gcm.n.title", "Hello");
        service.onMessageReceived(new RemoteMessage(notification));
        RemoteMessage msg = new RemoteMessage.Builder("family@fcm.example").addData("news", "wedding").build();
        service.onMessageReceived(msg);
    }
}
