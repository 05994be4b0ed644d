package com.galrebex.jolly;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

/**
 * The About screen opened from the drawer; back returns to MainActivity.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        Toolbar toolbar = (Toolbar) findViewById(R.id.about_appbar);
        // setSupportActionBar throws if the theme already supplies a window action bar, so this
        // screen's theme must have none.
        setSupportActionBar(toolbar);
    }
}
