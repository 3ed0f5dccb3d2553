/*
 * Drives the login and keypad screens over real HTTP. setUp points the JVM-wide http.proxyHost and
 * http.proxyPort at a local SchoolServer, so the app's requests reach it and are routed by path.
 * Each test waits with Kiosk.await for the answer that background work posts to the main looper.
 * It then reads the stored row, the alert, the views or the SoundPool shadow. answering and
 * noServer repoint the proxy port mid-test.
 */
package net.dalvirix.smartkids_school_after;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSoundPool;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.TimeZone;

import school.SchoolServer;

/**
 * Login and attendance check against the school server stand-in, reached as an HTTP proxy. It is started
 * here on a free port, or, with -Dschool.port=N, the one already started on that port is used.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    private HttpServer server;
    /**
     * Captured per test instance, before any test changes the default zone.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        Kiosk.reset();
        String port = System.getProperty("school.port");
        if (port == null) {
            // Port 0 lets the system choose a free port; the data path is relative to the working
            // directory.
            server = SchoolServer.start(0, Path.of("stubs/server/school.tsv"));
            port = String.valueOf(server.getAddress().getPort());
        }
        // These properties are not cleared after a test; the next setUp overwrites them.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
    }

    @After
    public void tearDown() {
        // server stays null when a port was given, so a server started elsewhere is left running.
        if (server != null) server.stop(0);
        TimeZone.setDefault(zone);
    }

    /** In place of the stand-in, a server that answers every request with this page; the query it got is put in query[0]. */
    private String[] answering(String page) throws Exception {
        String[] query = new String[1];
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", exchange -> {
            query[0] = exchange.getRequestURI().getQuery();
            SchoolServer.answer(exchange, page);
        });
        other.start();
        if (server != null) server.stop(0);
        server = other;
        System.setProperty("http.proxyPort", String.valueOf(other.getAddress().getPort()));
        return query;
    }

    /** Points the app at a port where nothing listens. */
    private static void noServer() throws Exception {
        // Binding port 0 picks a free port, and leaving the try closes the socket, so requests
        // sent there find nothing listening and fail.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
    }

    private static login logIn(String id, String password) {
        login screen = Robolectric.buildActivity(login.class).setup().get();
        ((TextView) screen.findViewById(R.id.textView4)).setText(id);
        ((TextView) screen.findViewById(R.id.textView5)).setText(password);
        screen.login_click(null);
        return screen;
    }

    @Test
    public void rightLoginStoresAcademyAndOpensKeypad() throws Exception {
        login screen = logIn("smartkids", "1234");
        Kiosk.await(() -> Kiosk.started(screen) != null);
        assertEquals(MainActivity.class.getName(), Kiosk.started(screen));
        // The server's login page carries the account's code in Label1 and its name in Label2, and
        // these end up in the stored row.
        assertEquals("SK100200", Kiosk.column("hk_code"));
        assertEquals("스마트키즈학원", Kiosk.column("name"));
    }

    @Test
    public void loginTappedTwiceStillOpensKeypad() throws Exception {
        // Runnable::run makes each AsyncTask's background part run at once, on the test thread,
        // during the click.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // both answers are in before the screen takes them
        login screen = logIn("smartkids", "1234");
        screen.login_click(null);
        shadowOf(Looper.getMainLooper()).idle();
        Kiosk.await(() -> Kiosk.started(screen) != null);
        assertEquals(MainActivity.class.getName(), Kiosk.started(screen));
    }

    /** The alert's text after the login answer is in; the academy is not stored and the keypad is not opened. */
    private static String refusedLogin(String id, String password) throws Exception {
        login screen = logIn(id, password);
        Kiosk.await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog alert = ShadowDialog.getLatestDialog();
        // The table exists, since login's onCreate made it, but holds no row, so column gives
        // null.
        assertNull(Kiosk.column("hk_code"));
        assertNull(Kiosk.started(screen));
        return ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void wrongPasswordAlertsAndStoresNothing() throws Exception {
        // For a known id with a wrong password, the server answers a login page whose two labels
        // still read Label.
        assertEquals("미등록 아이디거나 패스워드가 틀립니다.", refusedLogin("smartkids", "9999"));
    }

    @Test
    public void loginWithoutServerSaysSo() throws Exception {
        noServer();
        assertEquals("서버 접속 실패", refusedLogin("smartkids", "1234"));
    }

    private MainActivity keypad(String code) {
        Kiosk.store(code, "스마트키즈학원", 0);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Types the number, presses 입력 and waits for the answer; returns the text of the view with the given id. */
    private static String check(MainActivity main, String card, int view) throws Exception {
        // Clearing the recorded sounds makes the later sound assertions see only this check.
        shadowOf(main.soundf).clearPlayed();
        TextView name = main.findViewById(R.id.tv_name);
        TextView state = main.findViewById(R.id.tv_state);
        // Both views are blanked so the wait below ends only on the new answer, not on text left
        // from the previous check.
        name.setText("");
        state.setText("");
        ((TextView) main.findViewById(R.id.tv_display)).setText(card);
        main.findViewById(R.id.bt_enter).performClick();
        // Either view ends the wait because the error cases below read their message from tv_name
        // rather than tv_state.
        Kiosk.await(() -> name.length() + state.length() > 0);
        return text(main, view);
    }

    private static String text(MainActivity main, int view) {
        return ((TextView) main.findViewById(view)).getText().toString();
    }

    @Test
    public void cardChecksInThenOutWithTheirSounds() throws Exception {
        MainActivity main = keypad("SK100200");
        // The server counts checks per card: the first check is odd and answers 입실, the second is
        // even and answers 퇴실.
        assertEquals("입실", check(main, "1001", R.id.tv_state));
        ShadowSoundPool sounds = shadowOf(main.soundf);
        assertTrue(sounds.wasResourcePlayed(R.raw.in));
        assertFalse(sounds.wasResourcePlayed(R.raw.out));
        assertEquals("퇴실", check(main, "1001", R.id.tv_state));
        assertTrue(sounds.wasResourcePlayed(R.raw.out));
        assertFalse(sounds.wasResourcePlayed(R.raw.in));
        // The four views, joined with spaces, hold the name, card number, class and ban from the
        // card's answer.
        assertEquals("김하늘 1001 초등3 해님반", text(main, R.id.tv_name) + " " + text(main, R.id.tv_card) + " "
                + text(main, R.id.tv_class) + " " + text(main, R.id.tv_ban));
    }

    @Test
    public void unknownCardIsUnregistered() throws Exception {
        MainActivity main = keypad("SK100200");
        // For a card unknown at a known academy, the server fills only Label5 and leaves Label1 to
        // Label4 reading Label.
        assertEquals("미등록", check(main, "4321", R.id.tv_state));
        assertEquals("", text(main, R.id.tv_name) + text(main, R.id.tv_card));
        assertTrue(shadowOf(main.soundf).wasResourcePlayed(R.raw.no_reg));
    }

    @Test
    public void singleDigitSendsNothing() {
        MainActivity main = keypad("SK100200");
        // The key is pressed before the sounds are cleared, so only what the enter press plays is
        // checked.
        main.findViewById(R.id.bt7).performClick();
        shadowOf(main.soundf).clearPlayed();
        main.findViewById(R.id.bt_enter).performClick();
        assertEquals("7", text(main, R.id.tv_display));
        assertFalse(shadowOf(main.soundf).wasResourcePlayed(R.raw.bell1));
    }

    @Test
    public void unknownAcademyShowsTimeError() throws Exception {
        // XX0000 belongs to no account, so the server answers with six labels reading Label and no
        // div.
        assertEquals("사용 시간 오류", check(keypad("XX0000"), "1001", R.id.tv_name));
    }

    @Test
    public void afternoonCheckSendsTheHourOnA24HourClock() throws Exception {
        // Picks the whole-hour offset at which the local hour is 15. At 20:xx UTC, (15 - 20 + 24)
        // % 24 = 19, which is over 14, so 19 - 24 = -5 gives 15:xx. At 03:xx UTC the offset is
        // +12. The switch keeps the offset within the range that zones use.
        int offset = (15 - ZonedDateTime.now(ZoneOffset.UTC).getHour() + 24) % 24;
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset > 14 ? offset - 24 : offset))); // 15:xx here
        String[] query = answering("");
        check(keypad("SK100200"), "1001", R.id.tv_name);
        // Characters 6 and 7 of the now_date value hold the hour, which must read 15 rather than
        // 03.
        assertEquals("15", query[0].split("now_date=")[1].substring(6, 8));
    }

    @Test
    public void errorPageWithoutLabelsSaysSo() throws Exception {
        answering("<html><body><div>Server Error</div></body></html>");
        assertEquals("서버 응답 오류", check(keypad("SK100200"), "1001", R.id.tv_name));
    }

    @Test
    public void unreachableServerShowsConnectionFailure() throws Exception {
        noServer();
        assertEquals("서버 접속 실패", check(keypad("SK100200"), "1001", R.id.tv_name));
    }
}
