/*
 * Robolectric tests that build the app's screens and check where they lead. Kiosk.reset clears
 * MainActivity's statics first, and Kiosk.store writes the academy row that the screens then read.
 * Kiosk.started reports the screen an activity asked to open without running that screen.
 */
package net.dalvirix.smartkids_school_after;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Start-up, keypad, options menu and name change. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Before
    public void setUp() {
        Kiosk.reset();
    }

    @Test
    public void firstStartOpensLogin() throws Exception {
        // With no stored row, the launcher activity asks for login and finishes itself.
        android.app.Activity main = Kiosk.launch();
        assertEquals(login.class.getName(), Kiosk.started(main));
        assertTrue(main.isFinishing());
    }

    @Test
    public void storedAcademyShowsKeypadTitledWithItsName() throws Exception {
        Kiosk.store("HK1234", "해피학원", 0);
        android.app.Activity main = Kiosk.launch();
        assertTrue(main instanceof MainActivity);
        assertEquals("해피학원", main.getTitle().toString());
        assertFalse(main.isFinishing());
        assertEquals("입력", ((TextView) main.findViewById(R.id.bt_enter)).getText().toString());
    }

    @Test
    public void digitsAppendAndCorrectionClears() {
        Kiosk.store("HK1234", "해피학원", 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView display = main.findViewById(R.id.tv_display);
        main.findViewById(R.id.bt1).performClick();
        main.findViewById(R.id.bt0).performClick();
        main.findViewById(R.id.bt9).performClick();
        // Digits are appended in the order pressed, so 1, 0, 9 shows 109 with the zero kept.
        assertEquals("109", display.getText().toString());
        // bt_fix clears the whole entry, not just the last digit.
        main.findViewById(R.id.bt_fix).performClick();
        assertEquals("", display.getText().toString());
    }

    @Test
    public void menuItemsOpenTheirScreens() {
        Kiosk.store("HK1234", "해피학원", 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_picture);
        assertEquals(P_slide.class.getName(), Kiosk.started(main));
        // A fresh MainActivity is needed because Kiosk.started only peeks, so the first screen
        // would keep reporting P_slide.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_name_change);
        assertEquals(name_chage.class.getName(), Kiosk.started(main));
    }

    @Test
    public void nameChangeStoresTypedNameAndKeepsItWhenEmpty() {
        Kiosk.store("HK1234", "해피학원", 0);
        // MainActivity is set up first so that MainActivity.hk_name, which is null after reset,
        // holds the stored name when name_chage reads it.
        Robolectric.buildActivity(MainActivity.class).setup();
        name_chage screen = Robolectric.buildActivity(name_chage.class).setup().get();
        EditText field = screen.findViewById(R.id.tv_hk_name);
        assertEquals("해피학원", field.getText().toString());
        field.setText("새싹학원");
        // null stands in for the view because name_click never uses its argument.
        screen.name_click(null);
        assertEquals(MainActivity.class.getName(), Kiosk.started(screen));
        assertEquals("새싹학원", Robolectric.buildActivity(MainActivity.class).setup().get().getTitle().toString());

        screen = Robolectric.buildActivity(name_chage.class).setup().get();
        ((EditText) screen.findViewById(R.id.tv_hk_name)).setText("");
        screen.name_click(null);
        // The database column is checked here, since an empty field must leave the name from the
        // first save in place.
        assertEquals("새싹학원", Kiosk.column("name"));
    }
}
