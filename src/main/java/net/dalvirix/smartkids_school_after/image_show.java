/*
 * Runs a slideshow, with the action bar hidden, of up to nine image paths stored in the CODE_HAN
 * table of care_DB. onCreate loads the paths and schedules a timer task. Every 15 seconds the task
 * moves the shared MainActivity.image_index to the next filled slot through next_image_index and
 * shows that file in the single image view on the UI thread. Tapping the image returns to
 * MainActivity; the timer is cancelled there and in onDestroy.
 */
package net.dalvirix.smartkids_school_after;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

public class image_show extends AppCompatActivity {

    /**
     * Index 10 stays null. It exists so that next_image_index can look one place past slot 9.
     */
    String[] image_path = new String[11];
    /**
     * Cancelled in goto_main and in onDestroy. A cancelled Timer cannot be scheduled again, so it
     * is scheduled only once, in onCreate.
     */
    Timer timer =new Timer();
    /**
     * The timer runs on its own thread, so view updates are posted to the UI thread. The current
     * slot lives in MainActivity.image_index, so it carries over between visits.
     */
    TimerTask slideTimerTask= new TimerTask() {
        @Override public void run() {
            runOnUiThread(new Runnable(){
                @Override public void run() {
                    MainActivity.image_index = next_image_index(MainActivity.image_index);
                    if(image_path[MainActivity.image_index]!= null) {
                        if(image_path[MainActivity.image_index].length() > 10) {
                            setImage(Uri.parse("file://data" + image_path[MainActivity.image_index]));
                        }
                    }
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_show);

        ActionBar actionBar = getSupportActionBar();
        actionBar.hide();

        // Slots take the values of the last row of CODE_HAN. With an empty table they stay null
        // and the slideshow shows nothing.
        SQLiteDatabase read_DB = openOrCreateDatabase("care_DB", MODE_PRIVATE, null);
        Cursor cursor = read_DB.rawQuery("select * from CODE_HAN", null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    image_path[1] = cursor.getString(cursor.getColumnIndex("IMAGE1"));
                    image_path[2] = cursor.getString(cursor.getColumnIndex("IMAGE2"));
                    image_path[3] = cursor.getString(cursor.getColumnIndex("IMAGE3"));
                    image_path[4] = cursor.getString(cursor.getColumnIndex("IMAGE4"));
                    image_path[5] = cursor.getString(cursor.getColumnIndex("IMAGE5"));
                    image_path[6] = cursor.getString(cursor.getColumnIndex("IMAGE6"));
                    image_path[7] = cursor.getString(cursor.getColumnIndex("IMAGE7"));
                    image_path[8] = cursor.getString(cursor.getColumnIndex("IMAGE8"));
                    image_path[9] = cursor.getString(cursor.getColumnIndex("IMAGE9"));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        read_DB.close();

        setTitle(MainActivity.hk_name);
        // The first tick runs at once, then one runs every 15000 ms. Each tick advances the index
        // before drawing, so the first image shown is the one after the stored
        // MainActivity.image_index.
        timer.schedule(slideTimerTask,0,15000);

        ImageView iv = findViewById(R.id.imageView3);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goto_main();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timer thread so no more ticks are posted to a destroyed activity.
        timer.cancel();
    }

    private void goto_main() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        timer.cancel();
        finish();
    }

    // next slot after now_index that holds an image, wrapping around to the first one
    private int next_image_index(int now_index){
        // r is the starting point of the wrap-around scan and also the result when no slot holds
        // an image. The caller then looks at image_path[0], which is null, so the screen does not
        // change.
        int r = 0;
        for(int i=1;i<10;i++){
            if(image_path[now_index+i]!= null) {
                if(image_path[now_index+i].length() > 10) {
                    return now_index + i;
                }
            }
            // The forward scan stops once slot 9 has been checked. If now_index is 9, only index
            // 10 is checked, and it is always null.
            if(now_index+i >= 9){
                i = 100;
            }
        }
        // Example: with images in slots 2 and 5 and now_index 5, the first loop checks 6 to 9 and
        // stops, and this loop returns 2.
        for(int i=1;i<10;i++){
            if(image_path[r+i]!= null) {
                if(image_path[r+i].length() > 10) {
                    return r + i;
                }
            }
        }
        return r;
    }

    private void setImage(Uri uri){
        try{
            InputStream in = getContentResolver().openInputStream(uri);

            Bitmap bitmap = BitmapFactory.decodeStream(in);
            ImageView iv = findViewById(R.id.imageView3);
            // Drops the previous bitmap before the new one is attached. A null decode result
            // leaves the view blank.
            iv.setImageBitmap(null);
            iv.setImageBitmap(bitmap);
            in.close();
        }catch (IOException e) {
            e.printStackTrace();
        }
    }
}
