/*
 * Drives AnimeActivity under Robolectric against the site that SiteTest serves. It checks the
 * details, the server and episode lists, bookmarking and the quality dialog. Each test opens a
 * title by its "animeId" extra and polls with waitFor until the background loads reach the views
 * before asserting. Played links are followed into EmbedActivity or PlayerActivity by building
 * those activities from the started intent.
 */
package com.renrilor.anime9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A title's details, servers and episodes, bookmark, and playing an episode. */
@RunWith(RobolectricTestRunner.class)
public class AnimeActivityTest extends SiteTest {

    /**
     * setup() runs create, start and resume, so the loads that onCreate starts are already under
     * way when this returns.
     */
    private static AnimeActivity open(String animeId) {
        Intent intent = new Intent().putExtra("animeId", animeId);
        return Robolectric.buildActivity(AnimeActivity.class, intent).setup().get();
    }

    private static String text(AnimeActivity anime, int id) {
        return ((TextView) anime.findViewById(id)).getText().toString();
    }

    /** Opens the title, picks a server, waits for its episodes and taps one. */
    private static AnimeActivity tapEpisode(String animeId, int server, int episode, String firstEpisodeName) throws Exception {
        AnimeActivity anime = open(animeId);
        Spinner servers = anime.findViewById(R.id.serverList);
        ListView episodes = anime.findViewById(R.id.epList);
        // Waits until index server exists, because the spinner fills only after a load.
        waitFor(() -> servers.getCount() > server);
        servers.setSelection(server);
        // Checking the first episode's name as well as the count keeps a list still showing the
        // previous server's episodes from being tapped.
        waitFor(() -> episodes.getCount() > episode && firstEpisodeName.equals(episodes.getItemAtPosition(0)));
        // performItemClick with a null view still calls the list's item click listener with this
        // position and id.
        episodes.performItemClick(null, episode, episode);
        return anime;
    }

    /** Waits for the "Quality" dialog and returns its choices. */
    private static ListView qualities() throws Exception {
        // The dialog opens only after a background request, so the test polls for it instead of
        // reading it at once.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    @Test
    public void showsTheDetails() throws Exception {
        AnimeActivity anime = open("q7x2");
        // Waiting on the title text makes sure the details load has reached the views before the
        // other fields are read.
        waitFor(() -> text(anime, R.id.title).equals("Morning Harbor"));
        assertEquals("Morning Harbor", anime.getTitle().toString());
        assertEquals("Other names: Harbor of Mornings", text(anime, R.id.alias));
        assertEquals("Status: Currently Airing", text(anime, R.id.status));
        assertEquals("Type: TV", text(anime, R.id.type));
        assertEquals("Aired: Jan 8, 2022 to ?", text(anime, R.id.aired));
        assertEquals("Genre: Action, Drama", text(anime, R.id.genre));
        assertTrue(text(anime, R.id.description).startsWith("A ferry crew"));
        assertTrue(anime.findViewById(R.id.myToggleButton).isEnabled());
    }

    @Test
    public void unknownTitleSaysNothingFound() throws Exception {
        open("zzzz");
        // The empty server list toasts too, in either order.
        waitFor(() -> ShadowToast.showedToast("Nothing found."));
    }

    @Test
    public void failedRequestSaysNetworkError() throws Exception {
        // With the site stopped, the activity's request fails and takes its network-error path.
        // startSite in finally keeps later tests from finding the site down, even when this test
        // fails.
        stopSite();
        try {
            open("q7x2");
            waitFor(() -> "Network error! Please try again later.".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            startSite();
        }
    }

    @Test
    public void serversLeaveOut28AndFillTheEpisodes() throws Exception {
        AnimeActivity anime = open("q7x2");
        Spinner servers = anime.findViewById(R.id.serverList);
        ListView episodes = anime.findViewById(R.id.epList);
        // Both counts are awaited in one condition. Episode names are their numbers as text, so
        // the third entry reads "3".
        waitFor(() -> servers.getCount() == 2 && episodes.getCount() == 3);
        assertEquals("Server 1", servers.getItemAtPosition(0));
        assertEquals("Server 2", servers.getItemAtPosition(1));
        assertEquals("3", episodes.getItemAtPosition(2));
    }

    @Test
    public void bookmarkIsStoredRemovedAndShownOnReopening() throws Exception {
        AnimeActivity anime = open("q7x2");
        ToggleButton bookmark = anime.findViewById(R.id.myToggleButton);
        waitFor(bookmark::isEnabled);
        // The click writes the entry before returning, so the preferences are read right away
        // without waiting.
        bookmark.performClick();
        SharedPreferences prefs = anime.getSharedPreferences("myFavoritesPrefs", Context.MODE_PRIVATE);
        assertEquals("Morning Harbor", prefs.getString("q7x2", null));
        assertEquals("Added to bookmarks", ShadowToast.getTextOfLatestToast());

        // A second activity for the same title starts checked from the stored entry, even before
        // its load enables the button; clicking it again removes the entry.
        ToggleButton reopened = open("q7x2").findViewById(R.id.myToggleButton);
        assertTrue(reopened.isChecked());
        waitFor(reopened::isEnabled);
        reopened.performClick();
        assertFalse(prefs.contains("q7x2"));
        assertEquals("Removed from bookmarks", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void embedServerEpisodeOpensItsPage() throws Exception {
        // Server 0 of q7x2 offers only "Default". The started intent carries the embed page
        // address, and EmbedActivity loads that address unchanged.
        AnimeActivity anime = tapEpisode("q7x2", 0, 0, "1");
        ListView choices = qualities();
        assertEquals("Default", choices.getItemAtPosition(0));
        choices.performItemClick(null, 0, 0);
        Intent intent = shadowOf(anime).getNextStartedActivity();
        assertEquals("http://localhost:8089/embed/q7x2-35-1", intent.getStringExtra("episodeLink"));

        EmbedActivity embed = Robolectric.buildActivity(EmbedActivity.class, intent).setup().get();
        WebView page = embed.findViewById(R.id.webView);
        assertEquals("http://localhost:8089/embed/q7x2-35-1", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void episodeWithoutLinkSaysNoLink() throws Exception {
        // On m4k9 the second episode of the first server has no link, so a toast appears instead
        // of the quality dialog.
        tapEpisode("m4k9", 0, 1, "1");
        waitFor(() -> "No Link found. Try again later.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void videoHostEpisodeOffersItsQualitiesAndPlays() throws Exception {
        // b2r5's first episode is named "Full". Choosing position 1 of the qualities starts
        // PlayerActivity with the 720p file address.
        AnimeActivity anime = tapEpisode("b2r5", 0, 0, "Full");
        ListView choices = qualities();
        assertEquals("360p", choices.getItemAtPosition(0));
        assertEquals("720p", choices.getItemAtPosition(1));
        choices.performItemClick(null, 1, 1);
        Intent intent = shadowOf(anime).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        String link = "http://localhost:8089/video/b2r5-33-1-720p.mp4";
        assertEquals(link, intent.getStringExtra("episodeLink"));

        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        VideoView video = player.findViewById(R.id.videoView);
        assertEquals(link, shadowOf(video).getVideoURIString());
        // Playing right after setup because PlayerActivity calls start() in onCreate.
        assertTrue(video.isPlaying());
    }

    @Test
    public void videoGoneFromTheHostSaysNoLinkAndTheNextTapStillOffersQualities() throws Exception {
        // After one failed lookup on server 1, a later tap must still open the dialog, so the
        // failure leaves nothing behind that blocks new taps.
        AnimeActivity anime = tapEpisode("m4k9", 1, 1, "1");
        waitFor(() -> "No Link found. Try again later.".equals(ShadowToast.getTextOfLatestToast()));
        ((ListView) anime.findViewById(R.id.epList)).performItemClick(null, 0, 0);
        assertEquals("360p", qualities().getItemAtPosition(0));
    }
}
