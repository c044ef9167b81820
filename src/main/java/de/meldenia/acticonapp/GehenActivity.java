/*
 * Opens MainActivity with an empty "key" extra once its window gains focus, marking the launch
 * with _opened_by_shortcut = 2, and finishes itself on pause.
 */
package de.meldenia.acticonapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class GehenActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gehen);
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.finish();
        super.finish();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Waiting for focus means the layout is on screen before MainActivity starts; the
        // resulting pause then finishes this activity.
        if (hasFocus) {
            Globals._opened_by_shortcut = 2;
            Intent intent = new Intent(GehenActivity.this, MainActivity.class);
            intent.putExtra("key", "");
            startActivity(intent);
        }
    }
}
