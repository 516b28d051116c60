/*
 * Loads a list of title cards from the site one page at a time. onRefresh clears the list and
 * starts a ListTask for page 1, and the scroll listener starts another task for the next page when
 * the end comes into view. Each task parses its page with jsoup in the background, sets page and
 * hasMore from the pager, and adds its cards to the shared list on the main thread. isLoading
 * keeps a scroll from starting a second page load while one is running.
 */
package com.renrilor.anime9;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.renrilor.anime9.adapter.AnimeAdapter;
import com.renrilor.anime9.model.AnimeItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * A list of title cards read page by page, as UserActivity reads /updated: the next page loads
 * when the end of the list is reached, pull-to-refresh starts again from page 1, and a tap opens
 * AnimeActivity. Subclasses give the address of a page.
 */
public abstract class TitleListActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Class names of the type labels looked for on a card. Matching texts are joined in this
     * order, so on a card with both dub and movie elements the dub text comes first.
     */
    private static final String[] LABELS = {"dub", "movie", "ova", "ona", "special"};

    /**
     * The adapter's own list. Only the main thread changes it, in onRefresh and onPostExecute;
     * tasks gather their cards in a list of their own.
     */
    private final List<AnimeItem> animes = new ArrayList<AnimeItem>();
    private AnimeAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Next page to request. onRefresh sets it to 1, and a task sets it to the current page plus
     * one when the pager shows a next link.
     */
    private int page = 1;
    /**
     * Starts false, so scrolling requests nothing until the first page reports a next link.
     */
    private boolean hasMore = false;
    private boolean isLoading = false;
    /**
     * The value of firstVisibleItem plus visibleItemCount when the end was last reached. onRefresh
     * resets it to 0 so the end of the new list counts again.
     */
    private int lastScrollPosition;

    /** The address of page {@code page} of this list. */
    protected abstract String pageUrl(int page);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_title_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setOnRefreshListener(this);
        final ListView listView = (ListView) findViewById(R.id.list);
        adapter = new AnimeAdapter(this, animes);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(TitleListActivity.this, AnimeActivity.class);
                intent.putExtra("animeId", animes.get(position).getAnimeId());
                startActivity(intent);
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Position one past the last visible row; it equals totalItemCount exactly when
                // the last row is on screen. For example, with firstVisibleItem 8 and
                // visibleItemCount 2 in a list of 10, 8 + 2 = 10 matches.
                int lastScreenPosition = firstVisibleItem + visibleItemCount;
                // Once for each new end of a non-empty list, as in UserActivity.
                if (totalItemCount != 0 && lastScreenPosition == totalItemCount && lastScrollPosition != lastScreenPosition) {
                    lastScrollPosition = lastScreenPosition;
                    // With no next page only a toast shows. With one, a request starts unless a
                    // task is still running.
                    if (!hasMore) {
                        Toast.makeText(TitleListActivity.this, "No more results", Toast.LENGTH_SHORT).show();
                    } else if (!isLoading) {
                        new ListTask().execute(pageUrl(page));
                    }
                }
            }
        });
        onRefresh();
    }

    @Override
    public void onRefresh() {
        // Clearing before the task starts empties the screen at once. The adapter must be told,
        // because it reads this list directly.
        animes.clear();
        adapter.notifyDataSetChanged();
        page = 1;
        // Reset so that reaching the end of the refilled list triggers a load even if it ends at
        // the old position.
        lastScrollPosition = 0;
        new ListTask().execute(pageUrl(page));
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    private class ListTask extends AsyncTask<String, Void, String> {

        /**
         * Cards of this task's page. The list is filled off the main thread and merged into animes
         * only in onPostExecute, so the background thread never changes the adapter's list.
         */
        private final List<AnimeItem> found = new ArrayList<AnimeItem>();

        @Override
        protected void onPreExecute() {
            isLoading = true;
            refreshLayout.setRefreshing(true);
        }

        /** Reads the cards and the pager of one page; returns the message to show, if any. */
        @Override
        protected String doInBackground(String... url) {
            try {
                // Allows 12000 ms; a timeout or a failed connection surfaces as an IOException,
                // which the catch below turns into the network message. ignoreContentType lets a
                // response that is not declared as HTML still be parsed.
                Document document = Jsoup.connect(url[0]).ignoreContentType(true).timeout(12000).get();
                // The pager's last anchor links the next page; its input holds the current one.
                Element next = document.select("div.paging-wrapper a").last();
                // A missing anchor or an empty href means the pager has no next link, as on the
                // last page.
                hasMore = next != null && !next.attr("href").equals("");
                String current = document.select("div.paging-wrapper form input").attr("placeholder");
                if (hasMore) {
                    try {
                        // For example, a placeholder of "2" makes page 3 the next request.
                        page = Integer.parseInt(current) + 1;
                    } catch (NumberFormatException notANumber) {
                        // Without the current page the next one is unknown, so no further page is
                        // requested.
                        hasMore = false;
                    }
                }
                for (Element card : document.select("a[class=poster]")) {
                    AnimeItem anime = new AnimeItem();
                    String href = card.attr("href");
                    // The id is the text after the last dot of the link; a link such as
                    // "/watch/some-title.q7x2" gives "q7x2". With no dot, lastIndexOf gives -1 and
                    // the whole href is kept.
                    anime.setAnimeId(href.substring(href.lastIndexOf('.') + 1));
                    // The card's image supplies both the title, from its alt text, and the
                    // thumbnail address.
                    Element img = card.selectFirst("img");
                    anime.setTitle(img.attr("alt"));
                    anime.setImageUrl(img.attr("src"));
                    anime.setEpisode(card.getElementsByClass("ep").text().trim());
                    List<String> labels = new ArrayList<String>();
                    for (String label : LABELS) {
                        Element node = card.getElementsByClass(label).first();
                        if (node != null) {
                            labels.add(node.text().trim());
                        }
                    }
                    // With no label found, type stays unset and the adapter shows empty text for
                    // it.
                    if (!labels.isEmpty()) {
                        anime.setType(TextUtils.join(", ", labels));
                    }
                    found.add(anime);
                }
                // Any page without cards reports "Nothing found.", whether it is page 1 or a later
                // page.
                return found.isEmpty() ? "Nothing found." : null;
            } catch (IOException e) {
                // get() fails before any card is read, so found stays empty and onPostExecute adds
                // nothing.
                return "Network error! Please try again later.";
            }
        }

        @Override
        protected void onPostExecute(String message) {
            if (message != null) {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
            // Appends rather than replaces, so each page lands below the previous ones; only
            // onRefresh clears the list.
            animes.addAll(found);
            adapter.notifyDataSetChanged();
            // Cleared after the new rows are in the adapter, so the next end of the list can start
            // the following page.
            isLoading = false;
            refreshLayout.setRefreshing(false);
        }
    }
}
