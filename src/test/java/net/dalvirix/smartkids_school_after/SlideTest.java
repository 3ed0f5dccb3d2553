/*
 * Tests P_slide's three image slots and interval, MainActivity's idle timer and image_show's
 * slideshow, all against one stored row with an interval of 3. Images are written by P_slide's own
 * save helper into the cache folder, handed back as the document picker's result and saved into
 * app_image under the files folder. Timers are driven by calling their slideTimerTask directly,
 * then idling the main looper to run what the task posted.
 */
package net.dalvirix.smartkids_school_after;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/** Slide images, slide interval and the idle slideshow. */
@RunWith(RobolectricTestRunner.class)
public class SlideTest {

    @Before
    public void setUp() {
        Kiosk.reset();
        // The 3 is the interval the interval test expects to find, and it sets the 3 × 60 ticks
        // the idle test runs.
        Kiosk.store("SK100200", "스마트키즈학원", 3);
    }

    /** A small JPEG on disk, written by the app's own helper; returns its path. */
    private static String image(String name) {
        String dir = RuntimeEnvironment.getApplication().getCacheDir().getAbsolutePath() + "/";
        P_slide.SaveBitmapToFileCache(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), dir, name);
        return dir + name;
    }

    /** Saves are named by the second: waits for the next one. */
    private static void nextSecond() throws InterruptedException {
        // At 1.234 s past a whole second, it sleeps 1010 - 234 = 776 ms and lands 10 ms into the
        // next second.
        Thread.sleep(1010 - System.currentTimeMillis() % 1000);
    }

    /** Picks the image in the document picker that load_image opens, then saves it. */
    private static void pickAndSave(P_slide screen, String path) throws InterruptedException {
        // Waiting first means two saves in a row never fall in the same second.
        nextSecond();
        screen.load_image(null);
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // The answer arrives as RESULT_OK for the picker's own intent, carrying a file URI that
        // ends in the image's path.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("file://data" + path)));
        assertNotNull(shown(screen, R.id.imageView));
        screen.bt_save(null);
    }

    /** The bitmap that an image view shows, or null. */
    private static Bitmap shown(Activity screen, int view) {
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) screen.findViewById(view)).getDrawable();
        return drawable == null ? null : drawable.getBitmap();
    }

    private static int saved() {
        String[] files = new File(RuntimeEnvironment.getApplication().getFilesDir(), "app_image").list();
        // list() gives null when app_image is missing or is not a folder; that is counted here as
        // 0.
        return files == null ? 0 : files.length;
    }

    @Test
    public void savedImagesFillSlotsAndDeleteMovesTheRestUp() throws Exception {
        P_slide screen = Robolectric.buildActivity(P_slide.class).setup().get();
        pickAndSave(screen, image("a.jpg"));
        pickAndSave(screen, image("b.jpg"));
        String first = Kiosk.column("IMAGE1");
        String second = Kiosk.column("IMAGE2");
        // Each slot holds the path of a decodable image, and the two saves went to different
        // files.
        assertNotNull(BitmapFactory.decodeFile(first));
        assertNotNull(BitmapFactory.decodeFile(second));
        assertFalse(first.equals(second));
        assertNotNull(shown(screen, R.id.iv1));
        assertNotNull(shown(screen, R.id.iv2));
        // Slots fill in order, so the third view stays empty.
        assertNull(shown(screen, R.id.iv3));

        // Tapping iv1 selects slot 1 for the delete that follows.
        screen.findViewById(R.id.iv1).performClick();
        screen.bt_delete(null);
        assertEquals(second, Kiosk.column("IMAGE1"));
        assertTrue(Kiosk.column("IMAGE2").length() < 5); // the app's mark of a free slot
        assertNull(shown(screen, R.id.iv2));

        nextSecond();
        screen.bt_save(null); // nothing picked
        assertEquals(2, saved());
        pickAndSave(screen, image("c.jpg"));
        // The new image takes IMAGE2, the first free slot after the move.
        assertNotNull(BitmapFactory.decodeFile(Kiosk.column("IMAGE2")));
        assertTrue(Kiosk.column("IMAGE3").length() < 5);
    }

    @Test
    public void saveWhereTheFolderCannotBeMadeKeepsTheScreen() throws Exception {
        // A plain file named app_image stands where the folder would go, so the folder cannot be
        // made. The test passes as long as picking and saving throw nothing.
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "app_image").createNewFile());
        pickAndSave(Robolectric.buildActivity(P_slide.class).setup().get(), image("a.jpg"));
    }

    @Test
    public void typedIntervalIsStoredAndEmptyFieldKeepsIt() {
        P_slide screen = Robolectric.buildActivity(P_slide.class).setup().get();
        EditText time = screen.findViewById(R.id.tv_time);
        // The field opens with the stored interval.
        assertEquals("3", time.getText().toString());
        time.setText("5");
        screen.s_time_click(null);
        assertEquals("5", Kiosk.column("p_time"));
        time.setText("");
        screen.s_time_click(null);
        assertEquals("5", Kiosk.column("p_time"));
    }

    @Test
    public void idleMinutesOpenTheSlideshow() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 180 direct runs of the task, 3 × 60 against the stored 3, bring it to the point where it
        // posts the start of image_show.
        for (int second = 0; second < 3 * 60; second++) main.slideTimerTask.run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(image_show.class.getName(), Kiosk.started(main));
    }

    @Test
    public void slideshowShowsStoredImagesInTurnAndTapReturns() throws Exception {
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("care_DB", 0, null);
        // Slot 2 is left empty between two images so the order can be checked.
        db.execSQL("UPDATE CODE_HAN SET IMAGE1 = ?, IMAGE2 = '', IMAGE3 = ?", new Object[]{image("a.jpg"), image("b.jpg")});
        db.close();
        image_show show = Robolectric.buildActivity(image_show.class).setup().get();
        assertFalse(show.getSupportActionBar().isShowing());
        // Setup returns before the first image is shown, so the test waits for the index to leave
        // 0.
        Kiosk.await(() -> MainActivity.image_index != 0);
        ImageView view = show.findViewById(R.id.imageView3);
        assertEquals(1, MainActivity.image_index);
        assertNotNull(shown(show, R.id.imageView3));
        show.slideTimerTask.run();
        shadowOf(Looper.getMainLooper()).idle();
        // From slot 1 the next tick goes to 3, passing over the empty slot 2, and the one after
        // wraps back to 1.
        assertEquals(3, MainActivity.image_index);
        show.slideTimerTask.run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, MainActivity.image_index);
        // A tap on the image leads back to the keypad screen.
        view.performClick();
        assertEquals(MainActivity.class.getName(), Kiosk.started(show));
    }

    /** A screen left by back or rotation is destroyed: its timer takes no more ticks. */
    @Test
    public void destroyedScreensStopTheirTimers() {
        for (Class<? extends Activity> type : java.util.List.of(MainActivity.class, image_show.class)) {
            Activity screen = Robolectric.buildActivity(type).setup().pause().stop().destroy().get();
            Timer timer = screen instanceof MainActivity ? ((MainActivity) screen).timer : ((image_show) screen).timer;
            // Scheduling on a java.util.Timer that has been cancelled throws
            // IllegalStateException, so this shows the timer was cancelled by the time the screen
            // was destroyed.
            assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 0));
        }
    }
}
