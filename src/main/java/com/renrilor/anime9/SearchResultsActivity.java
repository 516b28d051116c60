/*
 * Lists search results for the keywords passed in the starting Intent, fetching the site's search
 * page one page at a time and scraping it with jsoup. Each SearchTask fetches and parses one page
 * off the UI thread into its own list. It then appends that list to results on the UI thread, and
 * results backs the AnimeAdapter. The page, hasMore and isLoading fields are shared by the tasks
 * and the list's scroll listener: reaching the bottom starts a new task only while hasMore is set
 * and no task is loading. A pull to refresh empties the list and restarts from page 1, and tapping
 * a row opens AnimeActivity, after an interstitial ad when one is loaded.
 */
package com.renrilor.anime9;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.renrilor.anime9.adapter.AnimeAdapter;
import com.renrilor.anime9.model.AnimeItem;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.select.Elements;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class SearchResultsActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    private ListView listView;
    private AnimeAdapter adapter;
    /**
     * Backing list shared with the adapter; it is changed only on the UI thread (in onRefresh and
     * showResult), and each change is followed by notifyDataSetChanged.
     */
    private List<AnimeItem> results = new ArrayList<AnimeItem>();
    /**
     * Page number of the next request. It starts at 1, and fetchPage sets it to the page shown in
     * the pagination form plus one, so a form reading 3 makes the next request ask for page 4.
     */
    private int page = 1;
    /**
     * Set by fetchPage from the pagination links; while false, scrolling to the bottom only shows
     * "No more results".
     */
    private boolean hasMore = false;
    /**
     * Item count at which the last bottom-of-list load was started. onScroll fires many times per
     * scroll, and this value keeps it from starting a second request for the same end of the list.
     */
    private int lastScrollPosition;
    /**
     * True from onPreExecute until showResult runs or the fetch fails; the scroll listener checks
     * it so that only one task loads at a time.
     */
    private boolean isLoading = false;
    private String keywords;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Id of the last tapped row, kept in a field because onAdClosed opens the detail screen later
     * and reads it then.
     */
    private String selectedAnimeId;
    private InterstitialAd interstitialAd;

    private static final String logTag = UserActivity.class.getSimpleName();

    //    Refresh at top
    @Override
    public void onRefresh() {
        // Load the data from the server
        results.clear();
        // Notifying here empties the visible list at once instead of leaving the old rows until
        // the new page arrives.
        adapter.notifyDataSetChanged();
        // Resetting page makes the task fetch the first page, and a zero scroll mark lets the next
        // scroll to the bottom start a load again.
        page = 1;
        lastScrollPosition = 0;
        new SearchTask().execute("");
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Gives true when the active network is connected or still connecting; with no active network
     * it gives false.
     */
    protected boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        boolean isAvailable = false;
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            isAvailable = true;
        }
        return isAvailable;
    }

    /**
     * Raw AsyncTask: the parameter and result are plain Objects, so doInBackground and
     * onPostExecute cast them to String.
     */
    private class SearchTask extends AsyncTask {
        // Rows parsed on the task's thread wait here until showResult adds them on the UI thread.
        private final List<AnimeItem> found = new ArrayList<AnimeItem>();

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the flag is already set when the
            // scroll listener next checks it.
            isLoading = true;
            refreshLayout.setRefreshing(true);
        }

        /**
         * Builds the URL from the page and keywords fields, with keywords URL-encoded as UTF-8,
         * fetches it with a 12 second timeout and follows redirects. It returns "Executed", "No
         * Result" or "Error" for showResult.
         */
        protected String fetchPage(String... sUrl) {
            String result;
            try {
                Document document = org.jsoup.Jsoup.connect(getString(R.string.BASE_URL) + "/search?page=" + page + "&keyword=" + URLEncoder.encode(keywords,"UTF-8")).ignoreContentType(true)
                        .userAgent("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:25.0) Gecko/20100101 Firefox/25.0")
                        .referrer("http://www.google.com").timeout(12000).followRedirects(true).execute().parse();

                // hasMore is overwritten for each wrapper, so with several wrappers only the last
                // one decides, and formNode also comes from the last one. jsoup gives an empty
                // string for a missing href, which counts as no next page.
                Elements paginationNodes = document.getElementsByClass("paging-wrapper");
                if (paginationNodes != null && paginationNodes.size() > 0) {
                    Elements formNode = new Elements();
                    for (Element ep : paginationNodes) {
                        formNode = ep.getElementsByTag("form");
                        Element aNode = ep.getElementsByTag("a").last();
                        if (aNode.attr("href") != null && !aNode.attr("href").equals("")) {
                            hasMore = true;
                        } else {
                            hasMore = false;
                        }
                    }
                    // Only when another page exists is page advanced, using the form input's
                    // placeholder as the current page; a placeholder of "0" leaves page unchanged.
                    if (hasMore) {
                        for(Element e: formNode) {
                            Elements inputNode = e.getElementsByTag("input");
                            Element iNode = inputNode.first();
                            if (iNode.attr("placeholder") != null && !iNode.attr("placeholder").equals("0")) {
                                try {
                                    page = Integer.parseInt(inputNode.attr("placeholder")) + 1;
                                } catch (NumberFormatException notANumber) {
                                    // Caught here: without the current page the next one is
                                    // unknown, so no further page is requested.
                                    hasMore = false;
                                }
                            }
                        }
                    }
                }

                // Each anchor whose class attribute is just poster becomes one AnimeItem, in page
                // order.
                Elements animeNodes = document.select("a[class=poster]");
                if (animeNodes != null && animeNodes.size() > 0) {
                    for (Element an : animeNodes) {
                        AnimeItem anime = new AnimeItem();
                        String animeUrl = an.attr("href");
                        // The id is the href text after its last dot, so an href ending in
                        // "title.ab12" gives "ab12". With no dot, lastIndexOf returns -1 and the
                        // whole href is kept.
                        anime.setAnimeId(animeUrl.substring(animeUrl.lastIndexOf('.') + 1));

                        Element imgNode = an.getElementsByTag("img").first();
                        anime.setTitle(imgNode.attr("alt"));
                        anime.setImageUrl(imgNode.attr("src"));

                        // The episode is set only when an element of class ep exists; when none
                        // exists, first() gives null and the episode stays unset.
                        String epNum = "";
                        Elements epNode = an.getElementsByClass("ep");
                        if (epNode != null) {
                            Element epChildNode = epNode.first();
                            if (epChildNode != null) {
                                epNum = epChildNode.text();
                                anime.setEpisode(epNum.trim());
                            }
                        }

                        // The type label joins the trimmed text of the first dub, movie, ova, ona
                        // and special badges in that order, each followed by ", ".
                        String genre = "";
                        Elements dubNode = an.getElementsByClass("dub");
                        if (dubNode != null) {
                            Element dubChildNode = dubNode.first();
                            if (dubChildNode != null) {
                                genre = dubChildNode.text();
                                genre = genre.trim() + ", ";
                            }
                        }
                        Elements movieNode = an.getElementsByClass("movie");
                        if (movieNode != null) {
                            Element movieChildNode = movieNode.first();
                            if (movieChildNode != null) {
                                genre = genre + movieChildNode.text().trim() + ", ";
                            }
                        }
                        Elements ovaNode = an.getElementsByClass("ova");
                        if (ovaNode != null) {
                            Element ovaChildNode = ovaNode.first();
                            if (ovaChildNode != null) {
                                genre = genre + ovaChildNode.text().trim() + ", ";
                            }
                        }
                        Elements onaNode = an.getElementsByClass("ona");
                        if (onaNode != null) {
                            Element onaChildNode = onaNode.first();
                            if (onaChildNode != null) {
                                genre = genre + onaChildNode.text().trim() + ", ";
                            }
                        }
                        Elements specialNode = an.getElementsByClass("special");
                        if (specialNode != null) {
                            Element specialChildNode = specialNode.first();
                            if (specialChildNode != null) {
                                genre = genre + specialChildNode.text().trim() + ", ";
                            }
                        }

                        // Trimming drops the trailing space and substring drops the last comma, so
                        // "DUB, Movie, " becomes "DUB, Movie". With no badge the type is left
                        // unset.
                        if (!genre.equals("")) {
                            genre = genre.trim();
                            anime.setType(genre.substring(0, genre.length() - 1));
                        }
                        found.add(anime);
                    }
                    // "Executed" only means that posters were found; a page without any gives "No
                    // Result".
                    result = "Executed";
                } else {
                    result = "No Result";
                }
            } catch (IOException e) {
                Log.e(logTag, "Updated Error: " + e.getMessage());
                isLoading = false;
                result = "Error";
            }
            return result;
        }

        /**
         * Runs on the UI thread. found is empty for "Error", because the request fails before any
         * row is parsed, and for "No Result", so addAll adds rows only after a successful parse.
         * The spinner is cleared in every case.
         */
        protected void showResult(String result) {
            if (result.equals("Error")) {
                Toast.makeText(getApplicationContext(), "Network error! Please try again later.", Toast.LENGTH_LONG).show();
            } else if (result.equals("No Result")) {
                Toast.makeText(getApplicationContext(), "Nothing found.", Toast.LENGTH_LONG).show();
            }
            results.addAll(found);
            adapter.notifyDataSetChanged();
            isLoading = false;
            refreshLayout.setRefreshing(false);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The single "" argument from execute is passed on as is; fetchPage takes the URL
            // parts from the page and keywords fields.
            return fetchPage((String) params[0]);
        }

        @Override
        protected void onPostExecute(Object result) {
            showResult((String) result);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_results);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The ad, list and first load are set up only when the Intent carries extras; without
        // extras only a toast is shown.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            // keywords holds the raw query put in by UserActivity.onQueryTextSubmit, and it also
            // becomes the screen title.
            keywords = extras.getString("keywords");
            setTitle(keywords);

            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getResources().getString(R.string.ADMOB_INTERSTITIAL_ID));
            interstitialAd.loadAd(new AdRequest.Builder().build());
            // When the ad is closed, a new ad starts loading for the next tap and the detail
            // screen opens for the id saved by the click listener.
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    interstitialAd.loadAd(new AdRequest.Builder().build());
                    Intent intent = new Intent(SearchResultsActivity.this, AnimeActivity.class);
                    intent.putExtra("animeId", selectedAnimeId);
                    startActivity(intent);
                }
            });

            listView = (ListView) findViewById(R.id.list);
            refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);

            adapter = new AnimeAdapter(this, results);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    selectedAnimeId = results.get(position).getAnimeId();
                    // A null id ignores the click. When interstitialAd.isLoaded() is false, the detail
                    // screen opens at once.
                    if (selectedAnimeId != null) {
                        if (interstitialAd.isLoaded()) {
                            interstitialAd.show();
                        } else {
                            Log.d("TAG", "The interstitial wasn't loaded yet.");
                            Intent intent = new Intent(SearchResultsActivity.this, AnimeActivity.class);
                            intent.putExtra("animeId", selectedAnimeId);
                            startActivity(intent);
                        }
                    }
                }
            });
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                     int totalItemCount) {

                    if (listView.getAdapter() != null && listView.getAdapter().getCount() != 0) {
                        // With rows 15 to 19 of 20 visible, 15 + 5 equals 20, so one load starts.
                        // lastScrollPosition then holds 20 and blocks repeats until more rows
                        // arrive or a refresh resets it.
                        final int lastScreenPosition = firstVisibleItem + visibleItemCount;
                        if (lastScreenPosition == totalItemCount && lastScrollPosition != lastScreenPosition) {
                            // last Item
                            lastScrollPosition = lastScreenPosition;
                            if (hasMore) {
                                if (isNetworkAvailable()) {
                                    if (!isLoading) {
                                        new SearchTask().execute("");
                                    } else {
                                        Toast.makeText(SearchResultsActivity.this, "Loading", Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(SearchResultsActivity.this, "You are not connected to Internet", Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(SearchResultsActivity.this, "No more results", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            });
            refreshLayout.setOnRefreshListener(this);

            // The first load is posted to the refresh layout's queue, so it runs after onCreate
            // returns, with the spinner shown first.
            if (isNetworkAvailable()) {
                refreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(true);
                        new SearchTask().execute("");
                    }
                });
            } else {
                Toast.makeText(this, "You are not connected to Internet", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getApplicationContext(), "Network error! Please try again later.", Toast.LENGTH_SHORT).show();
        }
    }
}
