/*
 * Shows one anime's detail screen. It scrapes the watch page for the cover, title and facts, lists
 * the servers and their episodes, and turns a tapped episode into a playable link. When online,
 * onCreate reads animeId from the intent extras and starts loadServers (a Volley request returning
 * an HTML fragment inside JSON) and AnimeInfoTask (a Jsoup page fetch) side by side. Picking a
 * server re-parses the stored servers HTML to fill the episode list. Tapping an episode runs
 * loadEpisode and then RemoteAddTask, which leads either to RapidLinkTask and the player dialog or
 * to a one-entry dialog for EmbedActivity. Data passes between these steps through fields rather
 * than return values, and a bookmark toggle stores animeId in SharedPreferences.
 */
package com.renrilor.anime9;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;
import com.renrilor.anime9.app.AppController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Also registered as the refresh listener, but onCreate disables the swipe gesture and onRefresh
 * is empty, so the spinning indicator is only switched on and off by the loading code.
 */
public class AnimeActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = UserActivity.class.getSimpleName();
    private TextView titleView, aliasView, statusView, typeView, airedView, genreView, descriptionView;
    private LinearLayout dynamicLayout;
    /**
     * An empty string means the scrape found nothing for that field; AnimeInfoTask.onPostExecute
     * only writes a view whose text is non-empty, so missing facts leave the layout's own text in
     * place.
     */
    private String aliasText = "", statusText = "", typeText = "", airedText = "", genreText = "", descriptionText = "", canonicalUrl = "";
    /**
     * Parallel arrays: index i of qualityNames labels the link at index i of episodeLinks. Both
     * are replaced by RapidLinkTask or by the embed branch of RemoteAddTask, and a dialog click
     * reads episodeLinks at the index it received.
     */
    private String[] qualityNames;
    private String[] episodeLinks;
    private String animeId, thumbnailUrl, animeTitle;
    private ImageLoader imageLoader = AppController.getInstance().getImageLoader();
    private NetworkImageView thumbnail;
    private Spinner serverSpinner;
    private ListView episodeList;
    /**
     * Filled in step with serverIds by loadServers, so a spinner position indexes both lists
     * alike.
     */
    private List<String> serverNames = new ArrayList<>();
    private List<Integer> serverIds = new ArrayList<>();
    private ScrollView scrollView;
    /**
     * Stays "" until loadServers stores the fragment; the spinner listener does nothing while it
     * is empty.
     */
    private String serversHtml = "";
    /**
     * episodeNames is the list the episode adapter was built on, so clearing or adding to it and
     * then calling notifyDataSetChanged is how the ListView is updated; episodeIds keeps the same
     * order so a row position finds its id.
     */
    private List<String> episodeNames = new ArrayList<>();
    private List<String> episodeIds = new ArrayList<>();
    private ArrayAdapter<String> episodeAdapter;
    /**
     * These fields carry one tap through loadEpisode, RemoteAddTask, logRapidIds and
     * RapidLinkTask. Each step reads what the previous step stored, so they always reflect the
     * most recently tapped episode. resultStatus stays "" until a task sets it to "Error" or "No
     * Result".
     * loadEpisode sets it back to "" for each tap.
     */
    private String episodeId = "", rapidId = "", targetUrl = "", pendingEpisodeId = "", resultStatus = "";
    /**
     * Set only when a spinner selection finds its episode block; RemoteAddTask reads it to choose
     * between the remote-add path and the embed path.
     */
    private int serverId;
    private SwipeRefreshLayout refreshLayout;
    private ToggleButton favoriteToggle;
    SharedPreferences prefs;

    /**
     * Returns false when there is no active network at all, as well as when the active one is
     * neither connected nor connecting.
     */
    protected boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        return isConnected;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The action bar's up arrow behaves exactly like the back key, closing this screen instead
        // of rebuilding a parent.
        onBackPressed();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_anime);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);

        // getting intent data
        Intent in = getIntent();
        // Without extras none of the views below are bound and nothing loads; only the toast in
        // the else branch runs.
        Bundle b = in.getExtras();
        if (b != null) {

            animeId = b.getString("animeId");
            favoriteToggle = (ToggleButton) findViewById(R.id.myToggleButton);
            prefs = getSharedPreferences("myFavoritesPrefs", Context.MODE_PRIVATE);
            // Bookmarks are stored with animeId as the key and the title as the value, so key
            // presence alone decides the toggle state.
            if (prefs.contains(animeId)) {
                // bookmarked. set toggle ON
                favoriteToggle.setChecked(true);
            } else {
                // not bookmarked. set toggle OFF
                favoriteToggle.setChecked(false);
            }
            // The checked state is set before the listener is attached, so restoring it does not
            // write prefs or show a toast. The toggle stays disabled until AnimeInfoTask finishes,
            // which is when animeTitle has been read for the stored value.
            favoriteToggle.setEnabled(false);
            favoriteToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        SharedPreferences.Editor e = prefs.edit();
                        e.putString(animeId, animeTitle);
                        // commit writes synchronously on the UI thread, so the toast appears only
                        // after the change is saved.
                        e.commit();
                        Toast.makeText(getApplicationContext(), "Added to bookmarks", Toast.LENGTH_SHORT).show();
                    } else {
                        SharedPreferences.Editor e = prefs.edit();
                        e.remove(animeId);
                        e.commit();
                        Toast.makeText(getApplicationContext(), "Removed from bookmarks", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            if (imageLoader == null) {
                imageLoader = AppController.getInstance().getImageLoader();
            }

            thumbnail = (NetworkImageView) findViewById(R.id.thumbnail);
            titleView = (TextView) findViewById(R.id.title);
            aliasView = (TextView) findViewById(R.id.alias);
            statusView = (TextView) findViewById(R.id.status);
            typeView = (TextView) findViewById(R.id.type);
            airedView = (TextView) findViewById(R.id.aired);
            genreView = (TextView) findViewById(R.id.genre);
            descriptionView = (TextView) findViewById(R.id.description);

            dynamicLayout = (LinearLayout) findViewById(R.id.dynamicLayout);
            scrollView = (ScrollView) findViewById(R.id.scrollView);

            serverSpinner = (Spinner) findViewById(R.id.serverList);
            episodeList = (ListView) findViewById(R.id.epList);

            // Overrides getView only to force white row text; row contents still come from
            // episodeNames.
            episodeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, episodeNames) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    TextView textView=(TextView) view.findViewById(android.R.id.text1);
                    textView.setTextColor(Color.WHITE);
                    return view;
                }
            };
            episodeList.setAdapter(episodeAdapter);
            episodeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The position indexes episodeIds, which the spinner listener fills in the
                    // same order as the displayed names.
                    String episodeId = episodeIds.get(position);
                    if (episodeId != null) {
                        loadEpisode(episodeId);
                    }
                }
            });
            // Setting the spinner's adapter in loadServers selects the first entry, and this
            // callback then fills the episode list for it, so the first server's episodes appear
            // without a tap.
            serverSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (!serversHtml.equals("")) {
                        Document doc = Jsoup.parse(serversHtml);
                        // Each server's episodes sit in a div whose data-name equals the server
                        // id; for example, id 35 selects div[data-name=35]. If no div matches,
                        // serverId and the list keep their previous values.
                        Element episodeBlock = doc.selectFirst("div[data-name=" + serverIds.get(position) + "]");
                        if (episodeBlock != null) {
                            serverId = serverIds.get(position);
                            Elements list = episodeBlock.getElementsByTag("li");
                            // A block without li items leaves the previous server's episodes
                            // showing.
                            if (list != null && list.size() > 0) {
                                episodeNames.clear();
                                episodeIds.clear();
                                // The adapter is told about the emptied list before the refill;
                                // the second notify after the loop shows the new rows.
                                episodeAdapter.notifyDataSetChanged();
                                for (Element data : list) {
                                    Element anchor = data.selectFirst("a");
                                    episodeNames.add(anchor.text());
                                    episodeIds.add(anchor.attr("data-id"));
                                }
                                episodeAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // With the gesture off, pulling the screen cannot call onRefresh; the indicator only
            // shows what the loading code sets.
            refreshLayout.setEnabled(false);
            refreshLayout.setOnRefreshListener(this);

            if (isOnline()) {
                // Posted so it runs once the layout is attached, where setRefreshing actually
                // shows the indicator. The two loads run in parallel, and whichever finishes first
                // stops the indicator.
                refreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(true);
                        loadServers();
                        new AnimeInfoTask().execute("");
                    }
                });
            }else {
                // Offline, nothing is fetched and the bookmark toggle is never enabled, because
                // only AnimeInfoTask's onPostExecute enables it.
                Toast.makeText(this, "You are not connected to Internet", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getApplicationContext(), "Network error! Please try again later.", Toast.LENGTH_SHORT).show();
        }
    }

    // Refresh
    @Override
    public void onRefresh() {
    }

    /**
     * The final parameter is captured by the response listener and copied into pendingEpisodeId,
     * so RemoteAddTask can attribute its result to this tap.
     */
    private void loadEpisode(final String episodeId) {

        refreshLayout.setRefreshing(true);
        // Each tap starts with no status, so an earlier tap's error is not reported again.
        resultStatus = "";

        // Volley's string request object
        StringRequest epRequest = new StringRequest(Request.Method.GET,
                getString(R.string.BASE_URL) + "/ajax/episode/info?id=" + episodeId, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);

                    // A usable reply has no "error" key and does have "target"; either failure
                    // gives the same "No Link found" toast.
                    if (!json.has("error")) {

                        if (json.has("target")) {

                            String target = json.getString("target");
                            // targetUrl must be stored before RemoteAddTask starts, because that
                            // task reads it from the field rather than receiving it as an
                            // argument.
                            targetUrl = target;
                            pendingEpisodeId = episodeId;
                            new RemoteAddTask().execute("");

                        } else {
                            Toast.makeText(getApplicationContext(), "No Link found. Try again later.", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "No Link found. Try again later.", Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    // A malformed reply is only logged, with no toast; the indicator is still
                    // stopped below.
                    e.printStackTrace();
                }
                // stopping swipe refresh
                refreshLayout.setRefreshing(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Episode Error: " + error.getMessage());
                Toast.makeText(getApplicationContext(), "Network error! Please try again later.", Toast.LENGTH_LONG).show();
                refreshLayout.setRefreshing(false);
            }
        });
        // disable cache
        epRequest.setShouldCache(false);
        // Passes a zero timeout and a negative retry count, so Volley makes a single attempt and
        // sends a failure to the error listener without retrying; the same policy is used for the
        // other requests here.
        epRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0f));
        // Adding request to volley request queue
        AppController.getInstance().addToRequestQueue(epRequest);
    }

    /**
     * Both arguments are only logged. RapidLinkTask reads the rapidId field, which is why
     * RemoteAddTask assigns that field before calling this method.
     */
    private void logRapidIds(String episodeId, String rapidId) {
        Log.e(TAG, "Rapid ID: " + episodeId);
        Log.e(TAG, "Rapid Link: " + rapidId);
        new RapidLinkTask().execute("");
    }

    /**
     * Fetches the download page for the current rapidId and fills qualityNames and episodeLinks
     * from its download buttons. It reports through the returned string: "Error", "No Result", or
     * anything else to open the quality dialog.
     */
    private class RapidLinkTask extends AsyncTask<String, Void, String> {

        protected String doInBackground(String... args) {
            Log.e(TAG, "JSON Fetch Called");

            // The page address is VIDEO_HOST_URL followed by "/d/" and the id that the remote add
            // request returned.
            String link = getString(R.string.VIDEO_HOST_URL) + "/d/" + rapidId;

            try {
                Document doc = Jsoup.connect(link)
                        .ignoreContentType(true).userAgent("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:25.0) Gecko/20100101 Firefox/25.0")
                        .referrer("http://www.google.com")
                        .timeout(12000)
                        .followRedirects(true)
                        .execute().parse();

                String error = doc.title();
                // The host signals a missing video with a page titled exactly "404" rather than
                // through the status code Jsoup receives here.
                if (error.equals("404")) {
                    resultStatus = "No Result";
                    return resultStatus;

                } else {
                    // Every element whose id is "button-download" is matched, so several buttons
                    // give several quality choices.
                    Elements result = doc.getElementsByAttributeValue("id", "button-download");
                    Log.e(TAG, "Size: " + result.size());

                    if (result.size() > 0) {
                        // New arrays are sized to this result, so entries from a previous episode
                        // are never mixed with these.
                        qualityNames = new String[result.size()];
                        episodeLinks = new String[result.size()];
                        int count = 0;
                        for (Element downloadButton : result) {
                            // The label is the button text with its first eight characters dropped
                            // and then trimmed; for example, "Download 720p" loses "Download" and
                            // becomes "720p".
                            qualityNames[count] = downloadButton.text().substring(8).trim();
                            episodeLinks[count] = downloadButton.attr("href");
                            count++;
                        }
                    } else {
                        // A page without buttons offers nothing to play.
                        resultStatus = "No Result";
                    }
                    // On success resultStatus is returned unchanged, so whatever an earlier run
                    // left in it is what onPostExecute receives.
                    // loadEpisode cleared it for this tap, so that is "" and the dialog shows.
                    return resultStatus;
                }

            } catch (IOException e) {
                e.printStackTrace();
                // Any IO failure, including the 12 second timeout, is reported as "Error" and
                // shown as a network-error toast.
                resultStatus = "Error";
                return resultStatus;
            }
        }

        protected void onPreExecute() {

            refreshLayout.setRefreshing(true);
        }

        protected void onPostExecute(String s) {
            Log.e(TAG, "JSON Fetch Result: " + s);
            // Any string other than "Error" or "No Result", including "", opens the dialog built
            // from the arrays just filled.
            if (s.equals("Error")) {
                Toast.makeText(getApplicationContext(), "Network error! Please try again later.", Toast.LENGTH_LONG).show();
            } else if (s.equals("No Result")) {
                Toast.makeText(getApplicationContext(), "No Link found. Try again later.", Toast.LENGTH_LONG).show();
            } else {
                Log.e(TAG, "Json Fetch Done");
                showQualityDialog();
            }
            // stopping swipe refresh
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Asks the site for the server tabs of this anime as JSON holding an HTML fragment. It keeps
     * that fragment in serversHtml for the spinner listener and builds the spinner entries from
     * the tab spans.
     */
    private void loadServers() {

        // Volley's string request object
        StringRequest serverReq = new StringRequest(Request.Method.GET,
                getString(R.string.BASE_URL) + "/ajax/film/servers/" + animeId, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    // A reply without "html" throws JSONException, which is only logged, so the
                    // spinner stays empty and episodes never load.
                    serversHtml = json.getString("html");

                    if (!serversHtml.equals("")) {

                        Document doc = Jsoup.parse(serversHtml);
                        // The exact-attribute selector matches spans whose class is just "tab", so
                        // the active tab, whose class is "tab active", is excluded here. It is
                        // added separately first, which keeps it as Server 1 without a duplicate.
                        Elements result = doc.select("span[class=tab]");

                        // Entries are numbered in the order they are added, skipping server 28
                        // without using up a number. For example, active 33 followed by 28 and 35
                        // gives "Server 1" for 33 and "Server 2" for 35.
                        int count = 1;
                        Element active = doc.selectFirst("span.tab.active");
                        // server 28 is left out of the list
                        if (active != null) {
                            int dataName = Integer.parseInt(active.attr("data-name"));
                            if (dataName != 28) {
                                serverNames.add("Server " + count);
                                serverIds.add(dataName);
                                count++;
                            }
                        }

                        for (Element server : result) {
                            int dataName = Integer.parseInt(server.attr("data-name"));
                            if (dataName != 28) {
                                serverNames.add("Server " + count);
                                serverIds.add(dataName);
                                count++;
                            }
                        }

                        // The lists are appended to and never cleared, so the spinner relies on
                        // this request running once per screen.
                        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(AnimeActivity.this,
                                R.layout.spinner_style, serverNames);
                        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        serverSpinner.setAdapter(dataAdapter);
                    } else {
                        // An empty fragment means there are no servers; the spinner stays unset
                        // and no episodes appear.
                        Toast.makeText(getApplicationContext(), "No Result", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // stopping swipe refresh
                refreshLayout.setRefreshing(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Server Error: " + error.getMessage());
                Toast.makeText(getApplicationContext(), "Network error! Please try again later.", Toast.LENGTH_LONG).show();
                refreshLayout.setRefreshing(false);
            }
        });
        // disable cache
        serverReq.setShouldCache(false);
        serverReq.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0f));
        // Adding request to volley request queue
        AppController.getInstance().addToRequestQueue(serverReq);
    }

    /**
     * Decides how the tapped episode's target link is played. For server 33 it asks the video API
     * to add the link remotely and continues in the Volley callback; for other servers it returns
     * "Embed" and shows a one-entry dialog.
     */
    private class RemoteAddTask extends AsyncTask<String, Void, String> {

        protected String doInBackground(String... args) {
            // The check reads serverId at tap time, so it applies to whichever server was last
            // selected in the spinner.
            if (serverId == 33) {
                // RapidVideo
                String target = getString(R.string.VIDEO_API_URL) + "/v1/remote.php?ac=add&user_id=YOUR_USER_ID&url=" + targetUrl;
                // Volley's string request object
                StringRequest remoteReq = new StringRequest(Request.Method.GET,
                        target, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            int status = json.getInt("status");
                            if (status == 200) {
                                JSONObject result = json.getJSONObject("result");
                                // episodeId and rapidId are set from this reply before logRapidIds
                                // runs, so RapidLinkTask sees the new id.
                                episodeId = pendingEpisodeId;
                                rapidId = result.getString("new_id");
                                logRapidIds(pendingEpisodeId, result.getString("new_id"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "Episode Error: " + error.getMessage());
                        // This runs later on the main thread after doInBackground has returned, so
                        // the value only reaches later readers of resultStatus, not this task's
                        // onPostExecute.
                        resultStatus = "Error";
                        Log.e(TAG, "Return String: " + resultStatus);
                    }
                });
                // disable cache
                remoteReq.setShouldCache(false);
                remoteReq.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0f));
                // Adding request to volley request queue
                AppController.getInstance().addToRequestQueue(remoteReq);

                // The request is only queued here, so the return value is whatever resultStatus
                // holds now, normally the "" that loadEpisode set. In that case onPostExecute just
                // stops the indicator, and RapidLinkTask opens the dialog once the reply arrives.
                return resultStatus;
            } else {
                return "Embed";
            }
        }

        protected void onPreExecute() {

            refreshLayout.setRefreshing(true);
        }

        protected void onPostExecute(String s) {

            if (s.equals("Error")) {
                Toast.makeText(getApplicationContext(), "Network error! Please try again later.", Toast.LENGTH_LONG).show();
            } else if (s.equals("Embed")) {
                // Embedded links
                qualityNames = new String[1];
                qualityNames[0] = "Default";
                episodeLinks = new String[1];
                episodeLinks[0] = targetUrl;

                // setCancelable(false) means the dialog closes only through Cancel or a choice,
                // not by tapping outside it or pressing back.
                final AlertDialog.Builder builder = new AlertDialog.Builder(AnimeActivity.this, R.style.MyDialogTheme);
                builder.setTitle(("Quality")).setCancelable(false).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.setSingleChoiceItems(qualityNames, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // Embedded links open in EmbedActivity, while links from the download page
                        // go to PlayerActivity in showQualityDialog.
                        Intent in = new Intent(AnimeActivity.this, EmbedActivity.class);
                        in.putExtra("episodeLink", episodeLinks[id]);

                        // Starting Embed Activity
                        startActivity(in);
                    }
                });
                final AlertDialog alert = builder.create();
                alert.show();
            }

            // stopping swipe refresh
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Scrapes the anime's watch page in the background, storing the title, cover, alias,
     * description and facts in fields, and then shows them in onPostExecute. It returns "Error" on
     * IO failure, "No Result" on a 404 page, and "Executed" otherwise.
     */
    private class AnimeInfoTask extends AsyncTask<String, Void, String> {

        protected String doInBackground(String... args) {
            try {
                Document doc = Jsoup.connect(getString(R.string.BASE_URL) + "/watch/" + animeId)
                        .ignoreContentType(true).userAgent("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:25.0) Gecko/20100101 Firefox/25.0")
                        .referrer("http://www.google.com")
                        .timeout(12000)
                        .followRedirects(true)
                        .execute().parse();

                String error = doc.title();
                // The site marks a missing anime by the page title "Error 404"; any other title is
                // treated as a real page.
                if (error != null && !error.equals("Error 404")) {

                    Elements container = doc.select("div[class=row]");
                    if (container != null) {

                        // Only the first div whose class is exactly "row" is read; the cover
                        // image, alias, description and fact list are all looked up inside it.
                        Element info = container.first();
                        if (info != null) {

                            Element img = info.selectFirst("img");
                            thumbnailUrl = img.attr("src");
                            // The img alt text supplies the title used both on screen and as the
                            // bookmark value.
                            animeTitle = img.attr("alt");
                            Element alias = info.selectFirst("p[class=alias]");
                            if (alias != null) {
                                aliasText = alias.text().trim();
                            }
                            Element desc = info.selectFirst("div[class=desc]");
                            if (desc != null) {
                                // The long description is preferred; without it the whole
                                // description div's text is used.
                                Element longDesc = desc.selectFirst("div[class=long]");
                                if (longDesc != null) {
                                    descriptionText = longDesc.text().trim();
                                } else {
                                    descriptionText = desc.text().trim();
                                }
                            }
                            // Facts come as dt labels followed by their value element; each label
                            // is compared exactly, with the colon, and its next sibling supplies
                            // the value. For example, "Status:" followed by "Ongoing" sets
                            // statusText to "Ongoing", and labels not listed are ignored.
                            Elements result = info.getElementsByTag("dt");

                            if (result != null && result.size() > 0) {
                                for (Element data : result) {
                                    String title = data.text().trim();
                                    if (title.equals("Type:")) {
                                        Element typeData = data.nextElementSibling();
                                        typeText = typeData.text().trim();
                                    } else if (title.equals("Date aired:")) {
                                        Element airedData = data.nextElementSibling();
                                        airedText = airedData.text().trim();
                                    } else if (title.equals("Status:")) {
                                        Element statusData = data.nextElementSibling();
                                        statusText = statusData.text().trim();
                                    } else if (title.equals("Genre:")) {
                                        Element genreData = data.nextElementSibling();
                                        genreText = genreData.text().trim();
                                    }
                                }
                            }
                        }
                    }
                    // The canonical link is looked up across the whole document, not only in the
                    // info block, and is kept in canonicalUrl.
                    Element canonical = doc.selectFirst("link[rel=canonical]");
                    if (canonical != null) {
                        canonicalUrl = canonical.attr("href");
                    }
                } else {
                    return "No Result";
                }

            } catch (IOException e) {
                Log.e(TAG, "Updated Error: " + e.getMessage());
                return "Error";
            }
            return "Executed";
        }

        protected void onPreExecute() {
            refreshLayout.setRefreshing(true);
        }

        protected void onPostExecute(String s) {

            if (s.equals("Error")) {
                Toast.makeText(getApplicationContext(), "Network error! Please try again later.", Toast.LENGTH_LONG).show();
            } else if (s.equals("No Result")) {
                Toast.makeText(getApplicationContext(), "Nothing found.", Toast.LENGTH_LONG).show();
            } else {
                // This branch also runs for "Executed" when the info block was not found, in which
                // case the title and thumbnail fields keep whatever they held before.
                thumbnail.setImageUrl(thumbnailUrl, imageLoader);
                titleView.setText(animeTitle);
                setTitle(animeTitle);
                if (!aliasText.equals("")) {
                    aliasView.setText("Other names: " + aliasText);
                }
                if (!statusText.equals("")) {
                    statusView.setText("Status: " + statusText);
                }
                if (!typeText.equals("")) {
                    typeView.setText("Type: " + typeText);
                }
                if (!airedText.equals("")) {
                    airedView.setText("Aired: " + airedText);
                }
                if (!genreText.equals("")) {
                    genreView.setText("Genre: " + genreText);
                }
                if (!descriptionText.equals("")) {
                    descriptionView.setText(descriptionText);
                }
            }
            // stopping swipe refresh
            refreshLayout.setRefreshing(false);
            // Posted so the scroll happens after the new text has been laid out; this brings the
            // server and episode controls at the bottom into view.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(View.FOCUS_DOWN);
                }
            });
            // Enabled whatever the result, so the user can bookmark even after a failed scrape.
            favoriteToggle.setEnabled(true);
        }
    }

    /**
     * Offers the qualities filled by RapidLinkTask and opens PlayerActivity with the link at the
     * chosen index. It relies on qualityNames and episodeLinks having been filled together, so a
     * position in one always matches the other.
     */
    private void showQualityDialog() {
        Log.e(TAG, "JSON Fetch AlertDialog!");
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        builder.setTitle(("Quality")).setCancelable(false).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        // -1 means no item starts selected, so the first tap on any item acts at once.
        builder.setSingleChoiceItems(qualityNames, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                Intent in = new Intent(AnimeActivity.this, PlayerActivity.class);
                in.putExtra("episodeLink", episodeLinks[id]);

                // Starting Video Player Activity
                startActivity(in);
            }
        });
        final AlertDialog alert = builder.create();
        alert.show();
    }
}
