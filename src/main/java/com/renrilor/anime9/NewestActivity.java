/*
 * Gives the page address of the newest list; TitleListActivity does the loading and paging.
 */
package com.renrilor.anime9;

/** The newest titles, from /newest. */
public class NewestActivity extends TitleListActivity {

    @Override
    protected String pageUrl(int page) {
        return getString(R.string.BASE_URL) + "/newest?page=" + page;
    }
}
