/*
 * Signs a user in by sending the typed id and password to a web page, cutting a code and a name
 * out of the returned HTML, and, when the code is long enough, storing both in the local care_DB
 * database before returning to MainActivity. login_click starts a NetworkTask, whose onPostExecute
 * fills the static MainActivity.hk_code and hk_name fields and then either schedules the timer
 * task or shows an error dialog. The timer task moves to the UI thread and calls DB_input, which
 * reads those same static fields, writes the row and closes this screen.
 */
package net.dalvirix.smartkids_school_after;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Timer;
import java.util.TimerTask;

public class login extends AppCompatActivity {
    SQLiteDatabase DB_han = null;
    Timer timer = new Timer();
    /**
     * One shared task instance, so it can be scheduled only once per Timer.
     */
    TimerTask inputTimerTask = new TimerTask() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Runs on the UI thread because DB_input starts an activity and finishes this
                    // one.
                    DB_input();
                }
            });
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        DB_han = openOrCreateDatabase("care_DB", MODE_PRIVATE, null); //data base open
        // IF NOT EXISTS makes this a no-op after the first launch; this screen only ever fills
        // hk_code and name.
        DB_han.execSQL("CREATE TABLE IF NOT EXISTS CODE_HAN (hk_code VARCHAR(20),"+
                    "name VARCHAR(20),"+
                    "KEY1 VARCHAR(20),"+
                    "KEY2 VARCHAR(20),"+
                    "KEY3 VARCHAR(20),"+
                    "IMAGE1 VARCHAR(200),"+
                    "IMAGE2 VARCHAR(200),"+
                    "IMAGE3 VARCHAR(200),"+
                    "IMAGE4 VARCHAR(200),"+
                    "IMAGE5 VARCHAR(200),"+
                    "IMAGE6 VARCHAR(200),"+
                    "IMAGE7 VARCHAR(200),"+
                    "IMAGE8 VARCHAR(200),"+
                    "IMAGE9 VARCHAR(200),"+
                    "IMAGE10 VARCHAR(200),"+
                    "p_time INTEGER);");
        DB_han.close();

        // The title shows the name only when an earlier login left a non-empty code.
        if((MainActivity.hk_code != null)&&(MainActivity.hk_code.length()>0)){
            setTitle(MainActivity.hk_name);  //제목줄
        }

    }

    private void DB_input(){
        if (MainActivity.hk_name != null) {
            DB_han = openOrCreateDatabase("care_DB", MODE_PRIVATE, null); //data base open
            String sql = "INSERT INTO CODE_HAN(hk_code,name) Values (?,?)";
            DB_han.execSQL(sql, new Object[]{MainActivity.hk_code, MainActivity.hk_name});
            DB_han.close();
        }
        // Cancelling stops the 500 ms repeat, so the row is inserted once per login.
        timer.cancel();
        Intent intent = new Intent(this,MainActivity.class);
        startActivity(intent);
        finish();
    }

    public void login_click(View view){
        TextView id = findViewById(R.id.textView4);
        TextView pass = findViewById(R.id.textView5);
        // Uri.encode escapes characters such as & or spaces so they cannot split the query string.
        NetworkTask networkTask = new NetworkTask("http://school-after.example/school_after/find_hk_code.aspx?id="+Uri.encode(id.getText().toString())+"&pass="+Uri.encode(pass.getText().toString()), null);
        networkTask.execute();
    }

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
            String result = httpClient.request(url, values); // 해당 URL로 부터 결과물을 얻어온다.
            // The marker text lets onPostExecute tell a failed connection apart from a rejected
            // login.
            if((result == null)||result.isEmpty()){
                result = "main activity networking test result";
            }

            buff = result;

            return result; // 결과가 여기에 담깁니다. 아래 onPostExecute()의 파라미터로 전달됩니다.
        }

        @Override
        protected void onPostExecute(Object o) {
            // 받아온 결과물 처리
            super.onPostExecute(o);
            String[] im_buff = buff.split("Label1");
            try {
                // Takes the text after "Label1", drops two characters at each end, and keeps what
                // comes before the first </span>; e.g. ">ABC123</span><b" gives "ABC123".
                MainActivity.hk_code = im_buff[1].substring(2,im_buff[1].length()-2).split("</span>")[0];
                String[] im_buff2 = buff.split("Label2");
                String[] im_buff3 = im_buff2[1].substring(2,im_buff2[1].length()-2).split("</span>");
                MainActivity.hk_name = im_buff3[0];
            } catch (IndexOutOfBoundsException e) { // no answer, or a page without the labels
                MainActivity.hk_code = "";
            }
            // Needs more than five characters, so "ABC123" (6) passes, while the empty code from a
            // failed parse shows the dialog.
            if(MainActivity.hk_code.length()>5){  //코드값이 있으면
                try {
                    // First run comes after 1 ms, and DB_input cancels the timer at once.
                    timer.schedule(inputTimerTask,1,500); //delay, period
                } catch (IllegalStateException e) {
                    // the answer to an earlier tap has already scheduled it
                }
            }else{
                AlertDialog.Builder alert = new AlertDialog.Builder(login.this);
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                });
                // A reply holding the marker from doInBackground means the server could not be
                // reached; any other reply without a usable code means a wrong id or password.
                alert.setMessage(buff.contains("networking test") ? "서버 접속 실패" : "미등록 아이디거나 패스워드가 틀립니다.");
                alert.show();
            }
        }
    }

}
