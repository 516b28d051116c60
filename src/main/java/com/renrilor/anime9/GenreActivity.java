package com.renrilor.anime9;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

/** The titles of the genre chosen in the spinner, from /genre/&lt;genre&gt;. */
public class GenreActivity extends TitleListActivity {

    private Spinner genreSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        genreSpinner = (Spinner) findViewById(R.id.genreSpinner);
        genreSpinner.setVisibility(View.VISIBLE);
        // The spinner reports its first genre as selected once it is laid out, which loads it.
        genreSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                onRefresh();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    protected String pageUrl(int page) {
        String genre = genreSpinner.getSelectedItem().toString().toLowerCase();
        return getString(R.string.BASE_URL) + "/genre/" + genre + "?page=" + page;
    }
}
