package com.tornera.familytree;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import stubs.SyncServer;

/** Starts the sync server stand-in on a free port and points the app's web_url at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected SyncServer server;
    protected Application app;
    protected DBHelper db;

    @Before
    public void startServer() throws Exception {
        dalvik.system.CloseGuard.setEnabled(false);   // the app leaves DBHelpers open: keep the log readable
        newSnackbarManager();
        server = SyncServer.start(0, Paths.get("stubs/seed.txt"));
        app = RuntimeEnvironment.getApplication();
        db = new DBHelper(app);
        setting("web_url", server.url());
    }

    @After
    public void stopServer() {
        server.stop();
        db.close();
    }

    void setting(String name, String value) {
        db.GetSetting(name, value, name, "String", 0, 0);
        db.getWritableDatabase().execSQL("update settings set set_value=? where set_name=?", new Object[]{value, name});
    }

    String getSetting(String name) {
        return db.GetSetting(name, "", name, "String", 0, 0);
    }

    /** What a login of this member leaves in the settings. */
    void signedIn(String compId, String appType, String memId, String userGroup) {
        setting("web_co_id", compId);
        setting("app_type", appType);
        setting("mem_id", memId);
        setting("user_group", userGroup);
    }

    /** Brings the family's houses and members down through HouseMain's download. */
    void download() {
        HouseMain h = Robolectric.buildActivity(HouseMain.class,
                new Intent(app, HouseMain.class).putExtra("Option", "AUTODOWN")).setup().get();
        waitFor(h::isFinishing);
    }

    String query(String sql, String... args) {
        Cursor c = db.getReadableDatabase().rawQuery(sql, args);
        String value = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return value;
    }

    byte[] image1(String memberId) {
        Cursor c = db.getReadableDatabase().rawQuery("select IMAGE1 from Members where _id=?", new String[]{memberId});
        byte[] image = c.moveToFirst() ? c.getBlob(0) : null;
        c.close();
        return image;
    }

    void offline() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    static <T extends Activity> T start(Class<T> cls, String... extras) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), cls);
        for (int k = 0; k < extras.length; k += 2) i.putExtra(extras[k], extras[k + 1]);
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    static <T extends Activity> ActivityController<T> launch(Intent i, Class<T> cls) {
        return Robolectric.buildActivity(cls, i).setup();
    }

    /** Runs the main looper until cond holds; AsyncTasks work on real threads meanwhile. */
    static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /**
     * Snackbars queue in a static manager that outlives each test's windows and holds a waiting
     * Snackbar only weakly, so a garbage collection may drop it before it shows. A new manager (for
     * each test and before each click) makes the next Snackbar the current one, which its own show
     * message holds until it is on screen.
     */
    static void newSnackbarManager() {
        try {
            Field manager = Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager");
            manager.setAccessible(true);
            manager.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void click(Activity a, int id) {
        newSnackbarManager();
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String error(Activity a, int id) {
        CharSequence e = ((TextView) a.findViewById(id)).getError();
        return e == null ? null : e.toString();
    }

    /** The text of the newest Snackbar shown in the activity, or null. */
    static String snackbar(Activity a) {
        // long enough for a shown Snackbar to slide out and the next to come in
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        List<View> found = find(a.getWindow().getDecorView(), v -> v.getId() == com.google.android.material.R.id.snackbar_text);
        return found.isEmpty() ? null : ((TextView) found.get(found.size() - 1)).getText().toString();
    }

    /** The list's rows as laid out views. */
    static List<View> rows(ListView list) {
        shadowOf(list).populateItems();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    /** The views under root that match, in drawing order. */
    static List<View> find(View root, Predicate<View> match) {
        List<View> found = new ArrayList<>();
        if (match.test(root)) found.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(find(((ViewGroup) root).getChildAt(i), match));
        }
        return found;
    }
}
