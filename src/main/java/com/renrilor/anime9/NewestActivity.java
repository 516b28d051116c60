package com.renrilor.anime9;

import android.os.Bundle;

/** The newest titles, from /newest. */
public class NewestActivity extends TitleListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onRefresh();
    }

    @Override
    protected String pageUrl(int page) {
        return getString(R.string.BASE_URL) + "/newest?page=" + page;
    }
}
