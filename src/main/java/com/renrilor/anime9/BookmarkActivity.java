/*
 * Lists the bookmarked titles and opens the one tapped. onCreate binds an ArrayAdapter to the
 * titles list once, and onResume refills two parallel lists from the preferences and notifies the
 * adapter. A click at a position therefore reads the id stored at that same position.
 */
package com.renrilor.anime9;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The titles bookmarked in AnimeActivity, read from "myFavoritesPrefs" (animeId → title) each
 * time the screen shows, so a title unbookmarked meanwhile is gone. A tap opens the title.
 */
public class BookmarkActivity extends AppCompatActivity {

    /**
     * Parallel to titles: the id at a position belongs to the title at that position, because
     * onResume adds both from the same entry.
     */
    private List<String> animeIds = new ArrayList<>();
    private List<String> titles = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmark);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ListView listView = (ListView) findViewById(R.id.list);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(BookmarkActivity.this, AnimeActivity.class);
                intent.putExtra("animeId", animeIds.get(position));
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both lists are cleared before refilling, or each return to the screen would append the
        // bookmarks again. The adapter holds these same list objects, so they are cleared rather
        // than replaced.
        animeIds.clear();
        titles.clear();
        for (Map.Entry<String, ?> bookmark : getSharedPreferences("myFavoritesPrefs", Context.MODE_PRIVATE).getAll().entrySet()) {
            animeIds.add(bookmark.getKey());
            // String.valueOf turns any stored value into text, so a preference that is not a
            // string still shows instead of failing a cast.
            titles.add(String.valueOf(bookmark.getValue()));
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up acts as Back and returns to the screen below instead of starting a new one.
        onBackPressed();
        return true;
    }
}
