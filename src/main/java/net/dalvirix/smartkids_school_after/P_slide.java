/*
 * Lets the user manage up to nine slideshow images and the slide time, both kept in the CODE_HAN
 * table of the care_DB database. onCreate copies IMAGE1 to IMAGE9 into image_path slots 1 to 9 and
 * p_time into the shared MainActivity.p_time, then draws the nine thumbnails. load_image opens the
 * system picker, and onActivityResult decodes the chosen image into A_bm and shows it in the large
 * preview. bt_save writes A_bm as a JPEG, records its path in the first free slot and rewrites all
 * nine columns. Tapping a thumbnail records its slot in now_image_index; bt_delete then empties
 * that slot, closes the gap and rewrites the columns.
 */
package net.dalvirix.smartkids_school_after;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class P_slide extends AppCompatActivity {

    /**
     * Slots 1 to 9 mirror columns IMAGE1 to IMAGE9. Index 0 is never assigned, so it stays null,
     * and index 10 only feeds the shift in bt_delete. The click handlers treat a path longer than
     * 10 characters as an image, bt_save treats null or shorter than 5 as a free slot, and a
     * cleared slot holds an empty string.
     */
    String[] image_path = new String[11];
    String now_image_path = "";
    /**
     * 0 means the preview holds a freshly picked image; 1 to 9 name the thumbnail tapped last.
     * Because image_path[0] stays null, bt_delete does nothing while this is 0.
     */
    int now_image_index = 0;
    /**
     * Decoded picked image waiting for bt_save. It is null before a pick and again after every
     * save, so saving twice without a new pick writes only one file.
     */
    Bitmap A_bm = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_p_slide);

        ImageView iv_1 = findViewById(R.id.iv1);
        ImageView iv_2 = findViewById(R.id.iv2);
        ImageView iv_3 = findViewById(R.id.iv3);
        ImageView iv_4 = findViewById(R.id.iv4);
        ImageView iv_5 = findViewById(R.id.iv5);
        ImageView iv_6 = findViewById(R.id.iv6);
        ImageView iv_7 = findViewById(R.id.iv7);
        ImageView iv_8 = findViewById(R.id.iv8);
        ImageView iv_9 = findViewById(R.id.iv9);
        // Every row of CODE_HAN overwrites the same slots, so the last row returned wins. An empty
        // table leaves all slots null and MainActivity.p_time unchanged.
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
                    MainActivity.p_time = cursor.getInt(cursor.getColumnIndex("p_time"));
                } while (cursor.moveToNext());
            }
            cursor.close();
            // A thumbnail is drawn for every non-null slot, including empty strings. A slot whose
            // file cannot be opened leaves its view as it is, because setImage catches the
            // IOException.
            for(int i = 1;i<10;i++) {
                if (image_path[i] != null) {
                    setImage(Uri.parse("file://data" + image_path[i]), i);
                }
            }
        }

        read_DB.close();

        EditText editText = findViewById(R.id.tv_time);
        // Shows the loaded slide time so it can be edited and stored through s_time_click.
        editText.setText(String.valueOf(MainActivity.p_time));

        setTitle(MainActivity.hk_name);

        // All nine handlers follow the same pattern. Each records its slot so that bt_delete knows
        // what to remove, and shows that slot's image in the large preview only when its path is
        // longer than 10 characters.
        iv_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                now_image_index = 1;
                if (image_path[now_image_index]!= null) {
                    if(image_path[now_image_index].length() > 10) {
                        // View id 0 is the large preview, so the tapped image is enlarged there
                        // and its thumbnail is left as it is.
                        setImage(Uri.parse("file://data" + image_path[now_image_index]), 0);
                    }
                }
            }
        });

        iv_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                now_image_index = 2;
                if (image_path[now_image_index]!= null) {
                    if(image_path[now_image_index].length() > 10) {
                        setImage(Uri.parse("file://data" + image_path[now_image_index]), 0);
                    }
                }
            }
        });

        iv_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                now_image_index = 3;
                if (image_path[now_image_index]!= null) {
                    if(image_path[now_image_index].length() > 10) {
                        setImage(Uri.parse("file://data" + image_path[now_image_index]), 0);
                    }
                }
            }
        });

        iv_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                now_image_index = 4;
                if (image_path[now_image_index]!= null) {
                    if(image_path[now_image_index].length() > 10) {
                        setImage(Uri.parse("file://data" + image_path[now_image_index]), 0);
                    }
                }
            }
        });

        iv_5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                now_image_index = 5;
                if (image_path[now_image_index]!= null) {
                    if(image_path[now_image_index].length() > 10) {
                        setImage(Uri.parse("file://data" + image_path[now_image_index]), 0);
                    }
                }
            }
        });

        iv_6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                now_image_index = 6;
                if (image_path[now_image_index]!= null) {
                    if(image_path[now_image_index].length() > 10) {
                        setImage(Uri.parse("file://data" + image_path[now_image_index]), 0);
                    }
                }
            }
        });

        iv_7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                now_image_index = 7;
                if (image_path[now_image_index]!= null) {
                    if(image_path[now_image_index].length() > 10) {
                        setImage(Uri.parse("file://data" + image_path[now_image_index]), 0);
                    }
                }
            }
        });

        iv_8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                now_image_index = 8;
                if (image_path[now_image_index]!= null) {
                    if(image_path[now_image_index].length() > 10) {
                        setImage(Uri.parse("file://data" + image_path[now_image_index]), 0);
                    }
                }
            }
        });

        iv_9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                now_image_index = 9;
                if (image_path[now_image_index]!= null) {
                    if(image_path[now_image_index].length() > 10) {
                        setImage(Uri.parse("file://data" + image_path[now_image_index]), 0);
                    }
                }
            }
        });
    }

    public void bt_cansel(View view) {
        // Goes back to MainActivity and finishes, so this screen is not left on the back stack.
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    public void bt_delete(View v){
        // Only a slot holding an image, meaning a path longer than 10 characters, can be deleted.
        // With now_image_index at 0, the null at index 0 stops it here.
        if(image_path[now_image_index]!= null) {
            if(image_path[now_image_index].length() > 10) {
                image_path[now_image_index] = "";
                // shift later images forward into the emptied slot
                for(int i = 1;i<10;i++){
                    // Each empty slot pulls in the next one and leaves an empty string behind, so
                    // the gap walks toward the end in one pass. Example: with A, B and C in slots
                    // 1 to 3 and slot 2 deleted, at i = 2 C moves into slot 2, at i = 3 slot 3
                    // takes what slot 4 held, and so on until slot 9 takes index 10.
                    if(image_path[i] == null || image_path[i].length() <= 10) {
                        image_path[i] = image_path[i + 1];
                        image_path[i + 1] = "";
                    }
                }

                SQLiteDatabase DB_han = openOrCreateDatabase("care_DB", MODE_PRIVATE, null);
                String sql;
                // All nine columns of every row are rewritten from the array, so after the shift
                // the table matches the slots.
                sql = "UPDATE CODE_HAN SET IMAGE1 = '" + image_path[1] + "',IMAGE2 = '" + image_path[2] + "',IMAGE3 = '" + image_path[3] + "',IMAGE4 = '" + image_path[4] + "',IMAGE5 = '" + image_path[5] + "',IMAGE6 = '" + image_path[6] + "',IMAGE7 = '" + image_path[7] + "',IMAGE8 = '" + image_path[8] + "',IMAGE9 = '" + image_path[9] + "'";
                DB_han.execSQL(sql);
                DB_han.close();

                // The thumbnails are blanked first because the redraw below skips cleared slots,
                // which would otherwise keep their old bitmap.
                Image_init();
                for(int i = 1;i<10;i++) {
                    if(image_path[i] != null) {
                        if (image_path[i].length() > 4) {
                            setImage(Uri.parse("file://data" + image_path[i]), i);
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears the nine thumbnail views and leaves the large preview untouched.
     */
    private void Image_init(){
        ImageView view = findViewById(R.id.iv1);
        view.setImageBitmap(null);
        view = findViewById(R.id.iv2);
        view.setImageBitmap(null);
        view = findViewById(R.id.iv3);
        view.setImageBitmap(null);
        view = findViewById(R.id.iv4);
        view.setImageBitmap(null);
        view = findViewById(R.id.iv5);
        view.setImageBitmap(null);
        view = findViewById(R.id.iv6);
        view.setImageBitmap(null);
        view = findViewById(R.id.iv7);
        view.setImageBitmap(null);
        view = findViewById(R.id.iv8);
        view.setImageBitmap(null);
        view = findViewById(R.id.iv9);
        view.setImageBitmap(null);
    }

    /**
     * Stores the typed slide time in p_time of every row as a bound parameter. Empty input leaves
     * the database alone.
     */
    public void s_time_click(View view){
        EditText editText = findViewById(R.id.tv_time);
        if(editText.getText().length() > 0){
            SQLiteDatabase DB_han = openOrCreateDatabase("care_DB", MODE_PRIVATE, null);
            String sql;
            sql = "UPDATE CODE_HAN SET p_time = ?";
            DB_han.execSQL(sql, new Object[]{editText.getText().toString()});
            DB_han.close();
        }
    }

    public void bt_save(View view){
        // Files go under app_image inside the app's internal files directory, and
        // SaveBitmapToFileCache creates that folder if it is missing.
        String savePath = getFilesDir().getAbsolutePath() + "/app_image/";
        // The name is twelve digits: two-digit year, month, day, then 24-hour hour, minute and
        // second. Two saves in the same second produce the same name.
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss", Locale.KOREA);
        String file_name = sdf.format(new Date());

        // The slot assignment and the database change happen only when an image was picked and
        // its file was written.
        if(A_bm != null && SaveBitmapToFileCache(A_bm, savePath, file_name+".JPG")) {
            // Takes the first free slot, and setting i to 100 ends the loop after one assignment.
            // If all nine slots are taken, the file is still written but no slot records it.
            for(int i = 1;i<10;i++){
                if(image_path[i] == null || image_path[i].length() < 5){
                    image_path[i] = savePath + file_name + ".JPG";
                    i = 100;
                }
            }

            SQLiteDatabase DB_han = openOrCreateDatabase("care_DB", MODE_PRIVATE, null);
            String sql;
            // The same full rewrite as in bt_delete, now including the new path.
            sql = "UPDATE CODE_HAN SET IMAGE1 = '" + image_path[1] + "',IMAGE2 = '" + image_path[2] + "',IMAGE3 = '" + image_path[3] + "',IMAGE4 = '" + image_path[4] + "',IMAGE5 = '" + image_path[5] + "',IMAGE6 = '" + image_path[6] + "',IMAGE7 = '" + image_path[7] + "',IMAGE8 = '" + image_path[8] + "',IMAGE9 = '" + image_path[9] + "'";
            DB_han.execSQL(sql);
            DB_han.close();
        }

        ImageView iv = findViewById(R.id.imageView);
        // The preview is cleared whether or not anything was saved.
        iv.setImageBitmap(null);

        // All nine thumbnails are redrawn without filtering. A slot whose file cannot be opened
        // keeps its current bitmap, because setImage catches the IOException.
        for(int i = 1;i<10;i++) {
            setImage(Uri.parse("file://data" + image_path[i]), i);
        }
        A_bm = null;
    }

    public void load_image(View view) {
        now_image_index = 0;
        Intent intent = new Intent();
        intent.setType("vnd.android.cursor.dir/image");
        // The second setType replaces the first, so the picker is asked for any image MIME type.
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        // Request code 101 is matched in onActivityResult.
        startActivityForResult(intent, 101);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        String savePath = Environment.getExternalStorageDirectory().toString()+ "/app_image/" ;
        File dir = new File(savePath);
        if(!dir.exists()) {
//     if 디렉토리가 존재하지 않을 경우에는 디렉토리를 만들어 준다.
            dir.mkdirs() ;
        }

        // Only results for request 101 are handled here; any other request code falls through.
        if(requestCode == 101 && resultCode == RESULT_OK){
            try {
                // A failure to open the stream, including a null result intent, is caught and
                // printed and leaves A_bm as it was. decodeStream returns null for data that is
                // not an image, so bt_save then writes nothing.
                InputStream is = getContentResolver().openInputStream(data.getData());
                A_bm = BitmapFactory.decodeStream(is);

                is.close();
                // The content URI is opened a second time here, because the decode above consumed
                // the first stream.
                setImage(data.getData(), 0);
            }catch (Exception e) {
                e.printStackTrace();
            }
        }else if(requestCode == 101 && resultCode == RESULT_CANCELED) {
            Toast.makeText(this, "취소", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the URI through the content resolver, decodes it, and shows it in the large preview
     * for view_id 0 or in thumbnail 1 to 9. Any other id decodes the image but shows nothing, and
     * a null decode result blanks the chosen view.
     */
    private void setImage(Uri uri, int view_id){
        try{
            InputStream in = getContentResolver().openInputStream(uri);

            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if(view_id == 0){
                ImageView iv = findViewById(R.id.imageView);
                iv.setImageBitmap(bitmap);
            }else if(view_id == 1){
                ImageView iv = findViewById(R.id.iv1);
                iv.setImageBitmap(bitmap);
            }else if(view_id == 2){
                ImageView iv = findViewById(R.id.iv2);
                iv.setImageBitmap(bitmap);
            }else if(view_id == 3){
                ImageView iv = findViewById(R.id.iv3);
                iv.setImageBitmap(bitmap);
            }else if(view_id == 4){
                ImageView iv = findViewById(R.id.iv4);
                iv.setImageBitmap(bitmap);
            }else if(view_id == 5){
                ImageView iv = findViewById(R.id.iv5);
                iv.setImageBitmap(bitmap);
            }else if(view_id == 6){
                ImageView iv = findViewById(R.id.iv6);
                iv.setImageBitmap(bitmap);
            }else if(view_id == 7){
                ImageView iv = findViewById(R.id.iv7);
                iv.setImageBitmap(bitmap);
            }else if(view_id == 8){
                ImageView iv = findViewById(R.id.iv8);
                iv.setImageBitmap(bitmap);
            }else if(view_id == 9){
                ImageView iv = findViewById(R.id.iv9);
                iv.setImageBitmap(bitmap);
            }
            in.close();
        }catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Writes the bitmap as a JPEG at quality 100 to strFilePath + filename, so strFilePath has to
     * end with a separator. Returns false when the file could not be written.
     */
    public static boolean SaveBitmapToFileCache(Bitmap bitmap, String strFilePath,
                                                String filename) {
        File file = new File(strFilePath);

        // If no folders
        if(!file.exists()){
            file.mkdirs();
        }

        File fileCacheItem = new File(strFilePath + filename);

        OutputStream out = null;

        try
        {
            fileCacheItem.createNewFile();
            // FileOutputStream truncates an existing file, so a second save within the same second
            // overwrites the earlier JPEG. createNewFile only makes an empty file when none
            // exists.
            out = new FileOutputStream(fileCacheItem);

            // compress reports whether the JPEG was fully written. The finally block closes the
            // stream before that value is returned.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        finally
        {
            try
            {
                if (out != null) out.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }
}
