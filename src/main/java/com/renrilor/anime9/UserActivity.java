/*
 * Home screen listing recently updated titles, fetched from the site's updated page one page at a
 * time and scraped with jsoup. UpdatedTask fetches and parses a page off the UI thread into its
 * own list. It then appends that list on the UI thread to animes, which backs the AnimeAdapter.
 * page, hasMore and isLoading are shared by the task and the scroll listener, which starts the
 * next page at the bottom of the list, and a pull to refresh empties the list and restarts at page
 * 1. The navigation drawer opens the app's other screens, the search box opens
 * SearchResultsActivity, and Back asks for confirmation before closing.
 */
package com.renrilor.anime9;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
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
import java.util.ArrayList;
import java.util.List;

import org.jsoup.select.Elements;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Acts as its own refresh listener, registered in onCreate, and its own search query listener,
 * registered in onCreateOptionsMenu.
 */
public class UserActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, SearchView.OnQueryTextListener {

    private ListView listView;
    private AnimeAdapter adapter;
    /**
     * Backing list shared with the adapter. It is changed only on the UI thread, in onRefresh and
     * showResult, and each change is followed by notifyDataSetChanged.
     */
    private List<AnimeItem> animes = new ArrayList<AnimeItem>();
    /**
     * Page number of the next request. It starts at 1, and fetchPage sets it to the form's current
     * page plus one, so a form reading 2 makes the next request ask for page 3.
     */
    private int page = 1;
    /**
     * Set by fetchPage from the pagination links; while false, reaching the bottom only shows "No
     * more results".
     */
    private boolean hasMore = false;
    /**
     * Item count at which the last bottom-of-list load was started. It stops onScroll, which fires
     * repeatedly, from requesting the same page twice.
     */
    private int lastScrollPosition;
    /**
     * True from onPreExecute until showResult or a failed fetch; the scroll listener checks it so
     * that only one task loads at a time.
     */
    private boolean isLoading = false;
    private NavigationView navigationView;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Id of the last tapped row. onAdClosed reads it when the ad closes, so it must be set before
     * the ad is shown.
     */
    private String selectedAnimeId;
    private InterstitialAd interstitialAd;

    private static final String logTag = UserActivity.class.getSimpleName();

    /**
     * Hands the raw query to SearchResultsActivity under the "keywords" extra, which that screen
     * encodes and fetches; returning true marks the submit as handled.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        Log.d(logTag, "onQueryTextSubmit: query->" + query);

        Intent intent = new Intent(UserActivity.this, SearchResultsActivity.class);
        intent.putExtra("keywords", query);
        startActivity(intent);
        return true;
    }

    /**
     * Typing only logs the text; results are fetched only on submit.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        Log.d(logTag, "onQueryTextChange: newText->" + newText);
        return true;
    }

    //    Refresh at top
    @Override
    public void onRefresh() {
        // Load the data from the server
        animes.clear();
        // Notifying first empties the screen at once. Page 1 makes the new task start over, and a
        // zero scroll mark lets loads at the bottom trigger again.
        adapter.notifyDataSetChanged();
        page = 1;
        lastScrollPosition = 0;
        new UpdatedTask().execute("");
    }

    /**
     * Gives true when the active network is connected or connecting; with no active network it
     * gives false.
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
    private class UpdatedTask extends AsyncTask {

        // Rows parsed on the task's thread wait here until showResult adds them on the UI thread.
        private final List<AnimeItem> found = new ArrayList<AnimeItem>();

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the flag is set before the scroll
            // listener can check it again.
            isLoading = true;
            refreshLayout.setRefreshing(true);
        }

        /**
         * Builds the URL from the page field only, fetches it with a 12 second timeout and follows
         * redirects. It returns "Executed", "No Result" or "Error" for showResult.
         */
        protected String fetchPage(String... sUrl) {
            String result;
            try {
                Document document = org.jsoup.Jsoup.connect(getString(R.string.BASE_URL) + "/updated?page=" + page).ignoreContentType(true)
                        .userAgent("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:25.0) Gecko/20100101 Firefox/25.0")
                        .referrer("http://www.google.com").timeout(12000).followRedirects(true).execute().parse();

                // hasMore is rewritten for each wrapper, so with several wrappers only the last
                // one decides, and formNode also comes from that wrapper. jsoup returns an empty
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
                    // page advances only when another page exists, using the form input's
                    // placeholder as the current page; a placeholder of "0" leaves page unchanged.
                    if (hasMore) {
                        for(Element e: formNode) {
                            Elements inputNode = e.getElementsByTag("input");
                            Element iNode = inputNode.first();
                            if (iNode.attr("placeholder") != null && !iNode.attr("placeholder").equals("0")) {
                                try {
                                    page= Integer.parseInt(inputNode.attr("placeholder")) + 1;
                                } catch (NumberFormatException notANumber) {
                                    // Caught here: without the current page the next one is
                                    // unknown, so no further page is requested.
                                    hasMore = false;
                                }
                            }
                        }
                    }
                }

                // Each anchor whose class attribute is just poster becomes one AnimeItem, kept in
                // page order.
                Elements animeNodes = document.select("a[class=poster]");
                if (animeNodes != null && animeNodes.size() > 0) {
                    for (Element an : animeNodes) {
                        AnimeItem anime = new AnimeItem();
                        String animeUrl = an.attr("href");
                        // The id is the href text after its last dot, so an href ending in
                        // "title.xy9" gives "xy9". Without a dot, lastIndexOf is -1 and the whole
                        // href is kept.
                        anime.setAnimeId(animeUrl.substring(animeUrl.lastIndexOf('.') + 1));

                        // The first img inside the anchor supplies the title from alt and the
                        // image URL from src.
                        Element imgNode = an.getElementsByTag("img").first();
                        anime.setTitle(imgNode.attr("alt"));
                        anime.setImageUrl(imgNode.attr("src"));

                        // The episode is set only when an element of class ep exists; otherwise
                        // first() gives null and the episode stays unset.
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

                        // Trimming removes the trailing space and substring removes the last
                        // comma, so "Movie, " becomes "Movie". Without badges the type is never
                        // set.
                        if (!genre.equals("")) {
                            genre = genre.trim();
                            anime.setType(genre.substring(0, genre.length() - 1));
                        }
                        found.add(anime);
                    }
                    // "Executed" means only that posters were found; a page with none gives "No
                    // Result".
                    result = "Executed";
                } else {
                    result = "No Result";
                }
            } catch (IOException e) {
                // The loading flag is cleared here as well as in showResult, which clears the
                // indicator on the UI thread: views are not touched from this thread.
                Log.e(logTag, "Updated Error: " + e.getMessage());
                isLoading = false;
                result = "Error";
            }
            return result;
        }

        /**
         * Runs on the UI thread. found stays empty for "Error", since the request fails before any
         * parsing, and for "No Result", so rows are appended only after a successful parse. The
         * flag and spinner are cleared whatever the result.
         */
        protected void showResult(String result) {
            if (result.equals("Error")) {
                Toast.makeText(getApplicationContext(), "Network error! Please try again later.", Toast.LENGTH_LONG).show();
            } else if (result.equals("No Result")) {
                Toast.makeText(getApplicationContext(), "Nothing found.", Toast.LENGTH_LONG).show();
            }
            animes.addAll(found);
            adapter.notifyDataSetChanged();
            isLoading = false;
            refreshLayout.setRefreshing(false);
        }

        // Run in the task thread
        @Override
        protected Object doInBackground(Object[] params) {
            return fetchPage((String) params[0]);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the UI thread after doInBackground and passes the status string to
            // showResult.
            showResult((String) result);
        }
    }

    /**
     * Back first closes an open drawer. Only when the drawer is closed does it ask before
     * finishing the screen.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            // 1. Instantiate an AlertDialog.Builder with its constructor
            AlertDialog.Builder builder = new AlertDialog.Builder(UserActivity.this, R.style.MyDialogTheme);

            // 2. Chain together various setter methods to set the dialog characteristics
            builder.setMessage("Are you sure you want to exit?").setCancelable(false)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        // setCancelable(false) means only these two buttons can dismiss the
                        // dialog; Back and outside touches do not.
                        public void onClick(DialogInterface dialog, int which) {
                            // Yes button clicked, close the activity
                            finish();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // No button clicked, dismiss the dialog
                            dialog.cancel();
                        }
                    });

            // 3. Get the AlertDialog from the builder
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);
        // The title is set here and is not changed by the refresh or paging code.
        setTitle("Recently Updated");

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.ADMOB_INTERSTITIAL_ID));
        interstitialAd.loadAd(new AdRequest.Builder().build());
        // When the ad is closed, a new ad starts loading for the next tap and the detail screen
        // opens for the id saved by the click listener.
        interstitialAd.setAdListener(new AdListener() {
                              @Override
                              public void onAdClosed() {
                                  interstitialAd.loadAd(new AdRequest.Builder().build());
                                  Intent intent = new Intent(UserActivity.this, AnimeActivity.class);
                                  intent.putExtra("animeId", selectedAnimeId);
                                  startActivity(intent);
                              }
        });

        listView = (ListView) findViewById(R.id.list);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);

        // The adapter reads the animes list, so tasks and refreshes must change that list instead
        // of replacing it.
        adapter = new AnimeAdapter(this, animes);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedAnimeId = animes.get(position).getAnimeId();
                // Items without an id are ignored. If interstitialAd.isLoaded() is false, the detail
                // screen opens without waiting.
                if (selectedAnimeId != null) {
                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();
                    } else {
                        Log.d("TAG", "The interstitial wasn't loaded yet.");
                        Intent intent = new Intent(UserActivity.this, AnimeActivity.class);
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
                // Nothing loads while the adapter is empty, so an empty first result does not
                // trigger paging by itself.
                if (listView.getAdapter() != null) {
                    if (listView.getAdapter().getCount() != 0) {
                        // With rows 10 to 19 of 20 visible, 10 + 10 equals 20, so one load starts.
                        // lastScrollPosition then holds 20 and blocks repeats until more rows
                        // arrive or a refresh resets it.
                        final int lastScreenPosition = firstVisibleItem + visibleItemCount;
                        if (lastScreenPosition == totalItemCount && lastScrollPosition != lastScreenPosition) {
                            // last Item
                            lastScrollPosition = lastScreenPosition;
                            if (hasMore) {
                                if (isNetworkAvailable()) {
                                    if (!isLoading) {
                                        new UpdatedTask().execute("");
                                    } else {
                                        Toast.makeText(UserActivity.this, "Loading", Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(UserActivity.this, "You are not connected to Internet", Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(UserActivity.this, "No more results", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }
        });
        refreshLayout.setOnRefreshListener(this);

        // The first load is posted to the refresh layout's queue, so it runs after onCreate
        // returns, with the spinner already showing.
        if (isNetworkAvailable()) {
            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(true);
                    new UpdatedTask().execute("");
                }
            });
        } else {
            Toast.makeText(this, "You are not connected to Internet", Toast.LENGTH_LONG).show();
        }

        // The toggle links the action bar home button to the drawer. syncState makes its icon
        // match the drawer's state, and onOptionsItemSelected passes home presses to it.
        drawerLayout = (DrawerLayout) findViewById(R.id.activity_user);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.Open, R.string.Close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        navigationView = (NavigationView) findViewById(R.id.nv);
        // Item 0 of the drawer menu is marked checked when the screen opens.
        navigationView.getMenu().getItem(0).setChecked(true);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                // updated only closes the drawer, because this screen already shows that list.
                // contact opens a web page through ACTION_VIEW, and every other listed entry
                // starts its own activity on top of this one.
                switch (item.getItemId()) {
                    case R.id.updated: {
                        drawerLayout.closeDrawer(Gravity.LEFT);
                        break;
                    }
                    case R.id.newest:
                    {
                        Intent intent= new Intent(UserActivity.this, NewestActivity.class);
                        startActivity(intent);
                        break;
                    }
                    case R.id.schedule:
                    {
                        Intent intent= new Intent(UserActivity.this, ScheduleActivity.class);
                        startActivity(intent);
                        break;
                    }
                    case R.id.genre:
                    {
                        Intent intent= new Intent(UserActivity.this, GenreActivity.class);
                        startActivity(intent);
                        break;
                    }
                    case R.id.bookmark:
                    {
                        Intent intent= new Intent(UserActivity.this, BookmarkActivity.class);
                        startActivity(intent);
                        break;
                    }
                    case R.id.contact:
                    {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/ExamplePage/"));
                        startActivity(intent);
                        break;
                    }
                    case R.id.dmca: {
                        Intent intent = new Intent(UserActivity.this, DMCAActivity.class);
                        startActivity(intent);
                        break;
                    }
                    case R.id.privacy: {
                        Intent intent = new Intent(UserActivity.this, PolicyActivity.class);
                        startActivity(intent);
                        break;
                    }

                }
                // Returning true, even for ids not listed in the switch, shows the tapped item as
                // selected.
                return true;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The search item's action view is a SearchView whose submit and change events go to this
        // activity's query listener methods.
        getMenuInflater().inflate(R.menu.options_menu, menu);
        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the item first, so the home button opens or closes the drawer
        // instead of reaching the default handling.
        if (this.drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
