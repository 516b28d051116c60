package com.renrilor.anime9;

import android.os.Bundle;

/** The titles on the airing schedule, from /schedule. */
public class ScheduleActivity extends TitleListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onRefresh();
    }

    @Override
    protected String pageUrl(int page) {
        return getString(R.string.BASE_URL) + "/schedule?page=" + page;
    }
}
