/*
 * Shows the activity_test layout and does nothing else.
 */
package app.priridor.caremother.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.priridor.caremother.android.R;

public class TestActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
    }
}
