/*
 * Runs a numeric keypad attendance screen: onCreate reads the campus code, name and idle minutes
 * from the local SQLite table CODE_HAN and either sends the user to the login screen or starts a
 * one-second timer. Digit buttons build a number in tv_display, and the enter button sends it with
 * the campus code and a timestamp to the server through NetworkTask, whose onPostExecute parses
 * the HTML reply into the result fields and plays a status sound. slide_count is the shared idle
 * counter: every button and every server reply reset it, and the timer task switches to image_show
 * once it reaches p_time seconds.
 */
package net.dalvirix.smartkids_school_after;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.TextViewCompat;

import com.pedro.library.AutoPermissions;
import com.pedro.library.AutoPermissionsListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own AutoPermissionsListener, so permission results forwarded from
 * onRequestPermissionsResult come back to onGranted and onDenied here.
 */
public class MainActivity extends AppCompatActivity implements AutoPermissionsListener {
    SoundPool soundf;

    /**
     * Sound ids returned by soundf.load in onCreate; tom is the key click, and the other three are
     * picked by the status text in NetworkTask.onPostExecute.
     */
    int tom;
    int s_in;
    int s_out;
    int no_reg;

    /**
     * Static, so the values outlive this instance; they hold whatever the last row of CODE_HAN
     * gave, or stay null when the table has no rows.
     */
    static String hk_code = null;
    static String hk_name = null;
    /**
     * Read as minutes and turned into seconds in onCreate, because the timer task compares it with
     * slide_count, which goes up once per second.
     */
    static int p_time = 0;
    /**
     * Seconds since the last key press or server reply; only changed on the UI thread, because the
     * timer task posts its increment through runOnUiThread.
     */
    int slide_count = 0;
    /**
     * A cancelled Timer cannot schedule again, so each activity instance schedules slideTimerTask
     * at most once and cancels it whenever it leaves.
     */
    Timer timer = new Timer();
    static int image_index = 0;



    public void showToast(String data) {
        Toast.makeText(this, data, Toast.LENGTH_LONG).show();

    }

    /**
     * Hands the raw result to AutoPermissions, which reports back through onGranted or onDenied on
     * this listener.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AutoPermissions.Companion.parsePermissions(this, requestCode, permissions, this);
    }

    @Override
    public void onDenied(int i, String[] permissions) {


    }

    @Override
    public void onGranted(int i, String[] permissions) {


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Request code 101 ties the permission request to the result parsed in
        // onRequestPermissionsResult.
        AutoPermissions.Companion.loadAllPermissions(this, 101);


        /////////DB에서 학원 정보 가지고 오기//////////////////////////////
        try {
            // A missing CODE_HAN table makes rawQuery throw SQLiteException, a subclass of
            // SQLException, which the catch below sends to the login screen.
            SQLiteDatabase read_DB = openOrCreateDatabase("care_DB", Context.MODE_PRIVATE, null);
            Cursor cursor = read_DB.rawQuery("select * from CODE_HAN", null);

            if (cursor != null) {

                if (cursor.moveToFirst()) {
                    // Every row overwrites the three fields, so with several rows the last one
                    // wins; an empty table leaves hk_code null and leads to login.
                    do {
                        hk_code = cursor.getString(cursor.getColumnIndex("hk_code"));
                        hk_name = cursor.getString(cursor.getColumnIndex("name"));
                        p_time = cursor.getInt(cursor.getColumnIndex("p_time"));

                    } while (cursor.moveToNext());
                }

                setTitle(hk_name);
                cursor.close();
            }

            read_DB.close();

            // Minutes to timer ticks, for example 2 becomes 120; zero or a negative value is left
            // as is and keeps the idle switch off.
            if (p_time > 0) p_time *= 60;

            // Without a campus code the server call in bt_ok cannot be built, so this path opens
            // login and never starts the timer.
            if (hk_code == null || hk_code.isEmpty()) {
                Intent intent = new Intent(MainActivity.this, login.class);
                startActivity(intent);
                finish();
            } else {
                // First tick at once, then every 1000 ms; each tick is one second of the idle
                // count.
                timer.schedule(slideTimerTask, 0, 1000);
            }
        } catch (SQLException e) {
            // The code after this try still runs even after finish, so soundf is always created
            // and onDestroy can release it.
            Intent intent = new Intent(MainActivity.this, login.class);
            startActivity(intent);
            timer.cancel();
            finish();
        }

//////////////////사운드 셋팅//////////////////////////////////////////
        soundf = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        // Priority 1 is passed to load; the returned ids are what play() needs later.
        tom = soundf.load(this, R.raw.bell1, 1);
        s_in = soundf.load(this, R.raw.in, 1);
        s_out = soundf.load(this, R.raw.out, 1);
        no_reg = soundf.load(this, R.raw.no_reg, 1);



        // Labels are set in code and uniform auto-size makes each text scale to its button's size.
        Button btn1 = findViewById(R.id.bt1);
        btn1.setText("1");
        TextViewCompat.setAutoSizeTextTypeWithDefaults(btn1, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        Button btn0 = findViewById(R.id.bt0);
        btn0.setText("0");
        TextViewCompat.setAutoSizeTextTypeWithDefaults(btn0, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        Button btn2 = findViewById(R.id.bt2);
        btn2.setText("2");
        TextViewCompat.setAutoSizeTextTypeWithDefaults(btn2, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        Button btn3 = findViewById(R.id.bt3);
        btn3.setText("3");
        TextViewCompat.setAutoSizeTextTypeWithDefaults(btn3, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        Button btn4 = findViewById(R.id.bt4);
        btn4.setText("4");
        TextViewCompat.setAutoSizeTextTypeWithDefaults(btn4, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        Button btn5 = findViewById(R.id.bt5);
        btn5.setText("5");
        TextViewCompat.setAutoSizeTextTypeWithDefaults(btn5, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        Button btn6 = findViewById(R.id.bt6);
        btn6.setText("6");
        TextViewCompat.setAutoSizeTextTypeWithDefaults(btn6, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        Button btn7 = findViewById(R.id.bt7);
        btn7.setText("7");
        TextViewCompat.setAutoSizeTextTypeWithDefaults(btn7, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        Button btn8 = findViewById(R.id.bt8);
        btn8.setText("8");
        TextViewCompat.setAutoSizeTextTypeWithDefaults(btn8, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        Button btn9 = findViewById(R.id.bt9);
        btn9.setText("9");
        TextViewCompat.setAutoSizeTextTypeWithDefaults(btn9, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        Button btn_fix = findViewById(R.id.bt_fix);
        btn_fix.setText("정정");
        TextViewCompat.setAutoSizeTextTypeWithDefaults(btn_fix, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        Button btn_enter = findViewById(R.id.bt_enter);
        btn_enter.setText("입력");
        TextViewCompat.setAutoSizeTextTypeWithDefaults(btn_enter, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops ticks from reaching a destroyed activity and frees the loaded sounds.
        timer.cancel();
        soundf.release();
    }

    /**
     * Opens image_show and finishes this screen; cancelling the timer stops any further ticks from
     * calling this again.
     */
    private void move_act() {
        Intent intent = new Intent(MainActivity.this, image_show.class);
        startActivity(intent);
        finish();
        timer.cancel();
    }

    /**
     * Timer runs on its own thread, so the body is posted to the UI thread, where the button
     * handlers also reset slide_count.
     */
    TimerTask slideTimerTask = new TimerTask() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    slide_count++;// 1씩 증가

                    // An equality check fires once, exactly when the count hits p_time; for
                    // example 1 minute gives 60, so 60 idle seconds switch screens, while p_time 0
                    // never matches because of the greater-than-5 guard.
                    if (p_time == slide_count && p_time > 5) {
                        move_act();
                        slide_count = 0;
                    }

                }
            });
        }
    };


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_han, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        Intent intent;
        // Both menu choices cancel the timer and finish, so the idle switch cannot fire after
        // another screen has opened.
        switch (item.getItemId()) {
            case R.id.action_name_change:
                intent = new Intent(MainActivity.this, name_chage.class);
                startActivity(intent);
                timer.cancel();
                finish();
                slide_count = 0;
                return true;

            case R.id.action_picture:
                intent = new Intent(MainActivity.this, P_slide.class);
                startActivity(intent);
                timer.cancel();
                finish();
                slide_count = 0;
                return true;

            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Each digit handler appends its digit, re-applies auto-size for the longer text, plays the
     * click and restarts the idle count.
     */
    public void bt1_click(View view) {
        TextView tv_dis = findViewById(R.id.tv_display);
        tv_dis.setText(tv_dis.getText().toString() + "1");
        TextViewCompat.setAutoSizeTextTypeWithDefaults(tv_dis, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        soundf.play(tom, 1, 1, 0, 0, 1);
        slide_count = 0;
    }

    public void bt2_click(View view) {
        TextView tv_dis = findViewById(R.id.tv_display);
        tv_dis.setText(tv_dis.getText().toString() + "2");
        TextViewCompat.setAutoSizeTextTypeWithDefaults(tv_dis, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        soundf.play(tom, 1, 1, 0, 0, 1);
        slide_count = 0;
    }

    public void bt3_click(View view) {
        TextView tv_dis = findViewById(R.id.tv_display);
        tv_dis.setText(tv_dis.getText().toString() + "3");
        TextViewCompat.setAutoSizeTextTypeWithDefaults(tv_dis, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        soundf.play(tom, 1, 1, 0, 0, 1);
        slide_count = 0;
    }

    public void bt4_click(View view) {
        TextView tv_dis = findViewById(R.id.tv_display);
        tv_dis.setText(tv_dis.getText().toString() + "4");
        TextViewCompat.setAutoSizeTextTypeWithDefaults(tv_dis, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        soundf.play(tom, 1, 1, 0, 0, 1);
        slide_count = 0;
    }

    public void bt5_click(View view) {
        TextView tv_dis = findViewById(R.id.tv_display);
        tv_dis.setText(tv_dis.getText().toString() + "5");
        TextViewCompat.setAutoSizeTextTypeWithDefaults(tv_dis, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        soundf.play(tom, 1, 1, 0, 0, 1);
        slide_count = 0;
    }

    public void bt6_click(View view) {
        TextView tv_dis = findViewById(R.id.tv_display);
        tv_dis.setText(tv_dis.getText().toString() + "6");
        TextViewCompat.setAutoSizeTextTypeWithDefaults(tv_dis, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        soundf.play(tom, 1, 1, 0, 0, 1);
        slide_count = 0;
    }

    public void bt7_click(View view) {
        TextView tv_dis = findViewById(R.id.tv_display);
        tv_dis.setText(tv_dis.getText().toString() + "7");
        TextViewCompat.setAutoSizeTextTypeWithDefaults(tv_dis, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        soundf.play(tom, 1, 1, 0, 0, 1);
        slide_count = 0;
    }

    public void bt8_click(View view) {
        TextView tv_dis = findViewById(R.id.tv_display);
        tv_dis.setText(tv_dis.getText().toString() + "8");
        TextViewCompat.setAutoSizeTextTypeWithDefaults(tv_dis, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        soundf.play(tom, 1, 1, 0, 0, 1);
        slide_count = 0;
    }

    public void bt9_click(View view) {
        TextView tv_dis = findViewById(R.id.tv_display);
        tv_dis.setText(tv_dis.getText().toString() + "9");
        TextViewCompat.setAutoSizeTextTypeWithDefaults(tv_dis, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        soundf.play(tom, 1, 1, 0, 0, 1);
        slide_count = 0;
    }

    public void bt0_click(View view) {
        TextView tv_dis = findViewById(R.id.tv_display);
        tv_dis.setText(tv_dis.getText().toString() + "0");
        TextViewCompat.setAutoSizeTextTypeWithDefaults(tv_dis, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        soundf.play(tom, 1, 1, 0, 0, 1);
        slide_count = 0;
    }

    /**
     * Clears the typed number entirely instead of removing one digit.
     */
    public void bt_cansel(View view) {
        TextView tv_dis = findViewById(R.id.tv_display);
        tv_dis.setText("");
        TextViewCompat.setAutoSizeTextTypeWithDefaults(tv_dis, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        // 오디오
        //재생음  볼륨  볼륨    우선순위  반복  속도
        soundf.play(tom, 1, 1, 0, 0, 1);
        slide_count = 0;
    }

    /**
     * Needs at least two characters; an empty or one-digit entry is ignored without sound or
     * message.
     */
    public void bt_ok(View view) {
        TextView tv_dis = findViewById(R.id.tv_display);
        if (tv_dis.getText().length() > 1) {
            // Gives a 12-digit local timestamp, two-digit year through seconds, sent as now_date.
            SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss", Locale.KOREA);
            // Campus code, typed number and timestamp are joined into the query string as they
            // are; no values are passed as ContentValues.
            NetworkTask networkTask = new NetworkTask("http://attendance.example/school_after/CARD_CHK1.aspx?CampusNo=" + hk_code + "&User_RFID1=" + tv_dis.getText() + "&now_date=" + sdf.format(new Date()), null);
            // Runs doInBackground on a worker thread and later onPostExecute on the UI thread.
            networkTask.execute();

            // The display is cleared at once, before the reply arrives, so a new number can be
            // typed meanwhile.
            tv_dis.setText("");
            TextViewCompat.setAutoSizeTextTypeWithDefaults(tv_dis, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
            soundf.play(tom, 1, 1, 0, 0, 1);
            slide_count = 0;
        }

    }

    /**
     * Raw AsyncTask: the reply is stored in buff by doInBackground and read back by onPostExecute.
     */
    public class NetworkTask extends AsyncTask {
        private String url;
        private ContentValues values;
        public String buff = "";

        public NetworkTask(String url, ContentValues values) {
            this.url = url;
            this.values = values;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            HttpClient httpClient = new HttpClient();
            String result = httpClient.request(url, values);
            // A null or empty reply is replaced by a marker text containing "networking test",
            // which onPostExecute checks to show the connection failure message.
            if (result == null || result.isEmpty()) result = "main activity networking test result";
            //자장해 둔다.
            buff = result;

            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // A reply counts as activity, so the idle count restarts; all six fields are cleared
            // before the new values are written.
            slide_count = 0;
            TextView tv_name = findViewById(R.id.tv_name);
            TextViewCompat.setAutoSizeTextTypeWithDefaults(tv_name, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
            TextView tv_card = findViewById(R.id.tv_card);
            TextViewCompat.setAutoSizeTextTypeWithDefaults(tv_card, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
            TextView tv_class = findViewById(R.id.tv_class);
            TextViewCompat.setAutoSizeTextTypeWithDefaults(tv_class, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
            TextView tv_ban = findViewById(R.id.tv_ban);
            TextViewCompat.setAutoSizeTextTypeWithDefaults(tv_ban, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
            TextView tv_state = findViewById(R.id.tv_state);
            TextViewCompat.setAutoSizeTextTypeWithDefaults(tv_state, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
            TextView tv_point = findViewById(R.id.tv_point);
            TextViewCompat.setAutoSizeTextTypeWithDefaults(tv_point, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);

            tv_name.setText("");
            tv_card.setText("");
            tv_class.setText("");
            tv_ban.setText("");
            tv_state.setText("");
            tv_point.setText("");

            // Three cases: the failure marker, a page containing "<div>" that is parsed, and any
            // other reply, which shows the usage time message.
            if (buff.contains("networking test")) {
                tv_name.setText("서버 접속 실패");
                tv_card.setText("인터넷을 점검하여 주십시요");
            } else if (buff.contains("<div>")) {

                try {
                    // Parsing keeps the text after the first "<div>"; for each LabelN it takes the
                    // part after that marker, drops two characters at each end, cuts at the first
                    // "</span>" and strips any leftover "Label". For example, '">ABC</span><span
                    // id="' gives 'ABC</span><span id', then 'ABC'.
                    String[] im_cut = buff.split("<div>");
                    buff = im_cut[1];
                    String[] im_buff = buff.split("Label1");
                    String[] im_buff1 = im_buff[1].substring(2, im_buff[1].length() - 2).split("</span>");
                    tv_name.setText(im_buff1[0].replace("Label", ""));
                    im_buff = buff.split("Label2");
                    im_buff1 = im_buff[1].substring(2, im_buff[1].length() - 2).split("</span>");
                    tv_card.setText(im_buff1[0].replace("Label", ""));
                    im_buff = buff.split("Label3");
                    im_buff1 = im_buff[1].substring(2, im_buff[1].length() - 2).split("</span>");
                    tv_class.setText(im_buff1[0].replace("Label", ""));
                    im_buff = buff.split("Label4");
                    im_buff1 = im_buff[1].substring(2, im_buff[1].length() - 2).split("</span>");
                    tv_ban.setText(im_buff1[0].replace("Label", ""));
                    im_buff = buff.split("Label5");
                    im_buff1 = im_buff[1].substring(2, im_buff[1].length() - 2).split("</span>");
                    tv_state.setText(im_buff1[0].replace("Label", ""));

                    // The state text from Label5 picks the sound: check-in, check-out or
                    // unregistered; any other status plays nothing.
                    if (im_buff1[0].contains("입실")) {
                        soundf.play(s_in, 1, 1, 0, 0, 1);
                    } else if (im_buff1[0].contains("퇴실")) {
                        soundf.play(s_out, 1, 1, 0, 0, 1);
                    } else if (im_buff1[0].contains("미등록")) {
                        soundf.play(no_reg, 1, 1, 0, 0, 1);
                    }

                } catch (IndexOutOfBoundsException e) { // a page without the labels, such as an error page
                    // Fields filled before the failing label stay on screen next to this message.
                    tv_name.setText("서버 응답 오류");
                }
            } else {
                // Shown for any reply that is neither the failure marker nor a page with "<div>".
                tv_name.setText("사용 시간 오류");
                tv_card.setText("오전12:00 ~ 07:00까지 사용 안됨");
            }
        }
    }
}
