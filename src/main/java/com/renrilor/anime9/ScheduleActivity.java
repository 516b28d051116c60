/*
 * Gives the page address of the schedule list; loading, paging and taps come from
 * TitleListActivity.
 */
package com.renrilor.anime9;

/** The titles on the airing schedule, from /schedule. */
public class ScheduleActivity extends TitleListActivity {

    @Override
    protected String pageUrl(int page) {
        return getString(R.string.BASE_URL) + "/schedule?page=" + page;
    }
}
