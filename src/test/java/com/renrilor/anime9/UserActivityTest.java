/*
 * Drives UserActivity and SearchResultsActivity under Robolectric against the stub site, and reads
 * results from toasts, started intents and list contents. Most tests begin with loaded(), which
 * waits until the first page has arrived. Tests that need a different site, or none, stop the
 * shared one and restart it in finally. That way later tests, and the class-level stop, still find
 * it on port 8089.
 */
package com.renrilor.anime9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.ads.InterstitialAd;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The Recently Updated list, opening a title, search, the drawer and Back. */
@RunWith(RobolectricTestRunner.class)
public class UserActivityTest extends SiteTest {

    @After
    public void noAd() {
        // The stub keeps the loaded flag in a static field, so a test that sets it would otherwise
        // send every later tap through show().
        InterstitialAd.setLoadedForTest(false);
    }

    /**
     * Builds a fresh UserActivity and blocks until its list holds at least two items, one full
     * page at the stub site's two titles per page, so callers start after the first load.
     */
    private UserActivity loaded() throws Exception {
        UserActivity user = Robolectric.buildActivity(UserActivity.class).setup().get();
        ListView list = user.findViewById(R.id.list);
        waitFor(() -> list.getCount() >= 2);
        return user;
    }

    /**
     * Assumes the list's adapter holds AnimeItem objects; any other item type makes the cast
     * throw.
     */
    static String title(ListView list, int position) {
        return ((com.renrilor.anime9.model.AnimeItem) list.getAdapter().getItem(position)).getTitle();
    }

    /** Scrolls to the end of the list, as often as it takes, until it holds all five titles. */
    static void scrollToTheEnd(ListView list) throws Exception {
        // Selection is moved to the last row on every poll because each page that arrives pushes
        // the end further down; if the count stops short of five, waitFor times out.
        waitFor(() -> {
            list.setSelection(list.getCount() - 1);
            return list.getCount() == 5;
        });
    }

    @Test
    public void endOfListLoadsNextPagesThenSaysNoMore() throws Exception {
        ListView list = loaded().findViewById(R.id.list);
        scrollToTheEnd(list);
        // At two titles a page, position 4 is the only title on page three.
        assertEquals("Seven Kitchens", title(list, 4));
        // Awaited rather than asserted at once, because the toast follows a load on another
        // thread.
        waitFor(() -> "No more results".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void refreshStartsAgainFromPageOne() throws Exception {
        UserActivity user = loaded();
        ListView list = user.findViewById(R.id.list);
        scrollToTheEnd(list);
        user.onRefresh();
        waitFor(() -> list.getCount() >= 2);
        assertEquals("Morning Harbor", title(list, 0));
    }

    @Test
    public void withoutNetworkSaysNotConnected() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the shadow reports no connection; the toast is checked
        // straight after setup, with no waitFor, so it must be shown during setup itself.
        shadowOf(manager).setActiveNetworkInfo(null);
        Robolectric.buildActivity(UserActivity.class).setup();
        assertEquals("You are not connected to Internet", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapOpensTheTitle() throws Exception {
        UserActivity user = loaded();
        ListView list = user.findViewById(R.id.list);
        // Even with a null view, this runs the list's item-click listener for position 1, the
        // second title.
        list.performItemClick(null, 1, 1);
        assertEquals("m4k9", shadowOf(user).getNextStartedActivity().getStringExtra("animeId"));
    }

    @Test
    public void loadedInterstitialShowsThenOpensTheTitle() throws Exception {
        UserActivity user = loaded();
        // The stub now reports a loaded ad, so the tap goes through show(), which in the stub
        // calls onAdClosed at once; the title must still open after that.
        InterstitialAd.setLoadedForTest(true);
        ((ListView) user.findViewById(R.id.list)).performItemClick(null, 0, 0);
        Intent intent = shadowOf(user).getNextStartedActivity();
        assertEquals(AnimeActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("q7x2", intent.getStringExtra("animeId"));
    }

    @Test
    public void searchListsMatchesUnderTheKeywords() throws Exception {
        UserActivity user = loaded();
        // A bare MenuBuilder takes the place of the action bar's menu so onCreateOptionsMenu can
        // inflate the search item into it.
        MenuBuilder menu = new MenuBuilder(user);
        user.onCreateOptionsMenu(menu);
        ((SearchView) menu.findItem(R.id.search).getActionView()).setQuery("the quiet", true);
        Intent intent = shadowOf(user).getNextStartedActivity();
        assertEquals("the quiet", intent.getStringExtra("keywords"));

        // The intent the search started is fed to a new SearchResultsActivity, carrying the
        // keywords extra over.
        SearchResultsActivity results = Robolectric.buildActivity(SearchResultsActivity.class, intent).setup().get();
        ListView list = results.findViewById(R.id.list);
        waitFor(() -> list.getCount() == 1);
        assertEquals("The Quiet Orbit", title(list, 0));
        assertEquals("the quiet", results.getTitle().toString());
        list.performItemClick(null, 0, 0);
        assertEquals("t8w3", shadowOf(results).getNextStartedActivity().getStringExtra("animeId"));
        // Up navigation is expected to finish the results screen rather than start another.
        results.onSupportNavigateUp();
        assertTrue(results.isFinishing());
    }

    @Test
    public void searchWithoutMatchSaysNothingFound() throws Exception {
        // No UserActivity is needed; the results screen reads only the keywords extra, and "zzz"
        // is in no title's name.
        Intent intent = new Intent().putExtra("keywords", "zzz");
        Robolectric.buildActivity(SearchResultsActivity.class, intent).setup();
        waitFor(() -> "Nothing found.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void pagerWithoutAPageNumberStillListsThePageThenSaysNoMore() throws Exception {
        // The shared site must go first, because the replacement server binds the same port 8089.
        stopSite();
        HttpServer site = HttpServer.create(new InetSocketAddress(8089), 0);
        site.createContext("/", exchange -> {
            // Every path gets this same page, so asking for page 2 returns it again; the page box
            // holds the word Page, where the stub site's pager puts the current page number.
            byte[] page = ("<a class=\"poster\" href=\"/watch/only-one.a1\"><img src=\"\" alt=\"Only One\"></a>"
                    + "<div class=\"paging-wrapper\"><a href=\"/search?page=2\">Next</a>"
                    + "<form><input placeholder=\"Page\"></form></div>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        site.start();
        try {
            Intent intent = new Intent().putExtra("keywords", "only");
            ListView list = Robolectric.buildActivity(SearchResultsActivity.class, intent).setup().get().findViewById(R.id.list);
            waitFor(() -> list.getCount() == 1 && "No more results".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("Only One", title(list, 0));
        } finally {
            // The replacement server is stopped first to free 8089, and the shared site is
            // restarted even when an assertion failed.
            site.stop(0);
            startSite();
        }
    }

    @Test
    public void failedRequestSaysNetworkError() throws Exception {
        // With nothing listening on the port, the activity's first request cannot connect.
        stopSite();
        try {
            Robolectric.buildActivity(UserActivity.class).setup();
            waitFor(() -> "Network error! Please try again later.".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // Restarted in finally so the remaining tests and the class-level stop still find a
            // site.
            startSite();
        }
    }

    @Test
    public void drawerItemsOpenTheirScreens() throws Exception {
        UserActivity user = loaded();
        NavigationView navigation = user.findViewById(R.id.nv);
        // The two arrays are read in pairs by index, so their orders must match.
        Class<?>[] screens = {NewestActivity.class, ScheduleActivity.class, GenreActivity.class,
                BookmarkActivity.class, DMCAActivity.class, PolicyActivity.class};
        int[] items = {R.id.newest, R.id.schedule, R.id.genre, R.id.bookmark, R.id.dmca, R.id.privacy};
        for (int i = 0; i < items.length; i++) {
            // Runs the navigation listener as a tap on that item would, without opening the
            // drawer.
            navigation.getMenu().performIdentifierAction(items[i], 0);
            assertEquals(screens[i].getName(), shadowOf(user).getNextStartedActivity().getComponent().getClassName());
        }
        // Contact starts an implicit VIEW intent rather than one of the app's screens, so only its
        // action is checked.
        navigation.getMenu().performIdentifierAction(R.id.contact, 0);
        assertEquals(Intent.ACTION_VIEW, shadowOf(user).getNextStartedActivity().getAction());
    }

    @Test
    public void toggleOpensTheDrawerAndBackClosesItThenAsksToExit() throws Exception {
        UserActivity user = loaded();
        DrawerLayout drawer = user.findViewById(R.id.activity_user);
        // The drawer slides as it is drawn.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        // android.R.id.home is the id the Up button reports, so this acts as a tap on the drawer
        // toggle.
        user.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // Drawing the parent on each poll advances the slide; polling ends once the drawer reports
        // fully open.
        waitFor(() -> {
            ((View) drawer.getParent()).draw(canvas);
            return drawer.isDrawerOpen(GravityCompat.START);
        });
        // While the drawer is open, Back only closes it; no exit dialog appears yet.
        user.onBackPressed();
        waitFor(() -> {
            ((View) drawer.getParent()).draw(canvas);
            return !drawer.isDrawerOpen(GravityCompat.START);
        });

        // With the drawer closed, Back shows the exit dialog instead.
        user.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The button click posts the dismiss, so the looper must run before isShowing is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(user.isFinishing());
        // The latest dialog is looked up again rather than reusing the first reference.
        user.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(user.isFinishing());
    }
}
