/*
 * Adds a genre spinner to the shared title list. pageUrl reads the spinner's current selection, so
 * every load asks for the selected genre, including the first one, which the superclass onCreate
 * starts. Choosing another genre restarts the list through onRefresh.
 */
package com.renrilor.anime9;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

/** The titles of the genre chosen in the spinner, from /genre/&lt;genre&gt;. */
public class GenreActivity extends TitleListActivity {

    /**
     * Position whose titles are listed. It starts at 0 because the superclass has already started
     * loading the spinner's first item before this listener is set.
     */
    private int shownPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Spinner genreSpinner = (Spinner) findViewById(R.id.genreSpinner);
        genreSpinner.setVisibility(View.VISIBLE);
        genreSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner also reports the first genre, already loaded, once it is laid out.
                if (position != shownPosition) {
                    shownPosition = position;
                    onRefresh();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    protected String pageUrl(int page) {
        Spinner genreSpinner = (Spinner) findViewById(R.id.genreSpinner);
        // Lower-cased name of the chosen item. For example, an item "Action" gives
        // "/genre/action?page=1" for page 1.
        String genre = genreSpinner.getSelectedItem().toString().toLowerCase();
        return getString(R.string.BASE_URL) + "/genre/" + genre + "?page=" + page;
    }
}
