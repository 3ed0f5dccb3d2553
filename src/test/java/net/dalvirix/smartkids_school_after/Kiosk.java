/*
 * Test helpers that work on MainActivity's statics and on the same care_DB file the app opens,
 * reached through the Robolectric application. A test calls reset, then store, before building any
 * screen that reads the academy row.
 */
package net.dalvirix.smartkids_school_after;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** Test helpers: the academy row as the login screen stores it, and waits for the app's background work. */
final class Kiosk {
    private Kiosk() {
    }

    /** Clears what an earlier test left in MainActivity's statics, as a fresh process would. */
    static void reset() {
        MainActivity.hk_code = null;
        MainActivity.hk_name = null;
        MainActivity.p_time = 0;
        MainActivity.image_index = 0;
    }

    /** The table is made by the login screen, as on a first start; the row holds what login and P_slide store. */
    static void store(String code, String name, int pTime) {
        // create() alone runs login's onCreate, which is enough to have the table; the screen is
        // never resumed or shown.
        Robolectric.buildActivity(login.class).create();
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("care_DB", 0, null);
        db.execSQL("INSERT INTO CODE_HAN(hk_code,name,p_time) Values (?,?,?)", new Object[]{code, name, pTime});
        db.close();
    }

    static String column(String column) {
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("care_DB", 0, null);
        // The column name goes into the SQL text as given, so it has to be a column of CODE_HAN.
        try (android.database.Cursor c = db.rawQuery("select " + column + " from CODE_HAN", null)) {
            // Null comes back both when the table has no row and when the first row's column is
            // NULL.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            db.close();
        }
    }

    /** Runs the main looper until the condition holds (background tasks post their results there), at most 10 s. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // If the condition never holds, the loop simply ends after 200 rounds of 50 ms and the
        // caller's assertion fails.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts the launcher activity that the manifest names, as the home screen does. */
    static android.app.Activity launch() throws ClassNotFoundException {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends android.app.Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Activity.class);
        // The launch intent is handed to the activity, and setup() takes it through create, start
        // and resume.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static String started(android.app.Activity activity) {
        // peek leaves the intent queued, so later calls keep reporting the same first screen.
        Intent intent = shadowOf(activity).peekNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }
}
