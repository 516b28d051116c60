/*
 * Shows one string resource in the text layout. onCreate asks text() for the resource id, so a
 * subclass changes what is shown by overriding that method alone.
 */
package com.renrilor.anime9;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/** The DMCA notice of the app, in a scrolling view; PolicyActivity shows its own text the same way. */
public class DMCAActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((TextView) findViewById(R.id.text)).setText(text());
    }

    /** The string resource shown. */
    protected int text() {
        return R.string.dmca_text;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up acts as Back and finishes this screen.
        onBackPressed();
        return true;
    }
}
