/*
 * Shows the name held in MainActivity.hk_name in an editable field. On the button, a non-empty
 * entry is written both to the name column of CODE_HAN in care_DB and to that static. Then a new
 * MainActivity is started and this screen finishes, so back does not lead here.
 */
package net.dalvirix.smartkids_school_after;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Screen for changing the academy name that titles the screens.
 */
public class name_chage extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_name_chage);

        EditText editText = findViewById(R.id.tv_hk_name);
        editText.setText(MainActivity.hk_name);

        setTitle(MainActivity.hk_name);
    }

    /**
     * Stores the typed name and returns to MainActivity. An empty field leaves the stored name unchanged.
     */
    public void name_click(View view){
        EditText editText = findViewById(R.id.tv_hk_name);
        if(editText.getText().length() > 0){
            SQLiteDatabase DB_han = openOrCreateDatabase("care_DB", MODE_PRIVATE, null);
            // With no WHERE clause, every row of CODE_HAN gets the new name.
            DB_han.execSQL("UPDATE CODE_HAN SET name = ?", new Object[]{editText.getText().toString()});
            DB_han.close();
            // The static is set as well because onCreate here reads the name from it, not from the
            // database.
            MainActivity.hk_name = editText.getText().toString();
        }
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }
}
