/*
 * Checks each screen that the start screen's drawer opens. fromDrawer performs the drawer item on
 * a UserActivity and then builds the new screen from the intent that was started, so each test
 * uses the extras the app really passes. List screens are polled with waitFor until their pages
 * arrive. Bookmarks are written to SharedPreferences before their screen opens.
 */
package com.renrilor.anime9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The screens that the start screen's drawer opens. */
@RunWith(RobolectricTestRunner.class)
public class DrawerScreensTest extends SiteTest {

    /** Picks a drawer item on the start screen and starts the screen it asks for. */
    private static <T extends Activity> ActivityController<T> fromDrawer(int item, Class<T> screen) {
        UserActivity user = Robolectric.buildActivity(UserActivity.class).setup().get();
        ((NavigationView) user.findViewById(R.id.nv)).getMenu().performIdentifierAction(item, 0);
        // Robolectric records started intents instead of launching them, so the screen is built
        // here from the recorded intent.
        return Robolectric.buildActivity(screen, shadowOf(user).getNextStartedActivity()).setup();
    }

    private static void assertTitles(ListView list, String... titles) throws Exception {
        // Waits only for the count; the titles are compared once it matches, each read through
        // UserActivityTest.title.
        waitFor(() -> list.getCount() == titles.length);
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], UserActivityTest.title(list, i));
        }
    }

    private static String openedId(Activity screen, int position) {
        ((ListView) screen.findViewById(R.id.list)).performItemClick(null, position, position);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(AnimeActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("animeId");
    }

    @Test
    public void bookmarksListSavedTitlesAndDropRemovedOnes() {
        Context context = RuntimeEnvironment.getApplication();
        // commit() writes before returning, so the entry is there when BookmarkActivity reads the
        // preferences in onResume.
        context.getSharedPreferences("myFavoritesPrefs", Context.MODE_PRIVATE).edit()
                .putString("m4k9", "Paper Lantern Club").commit();
        ActivityController<BookmarkActivity> controller = fromDrawer(R.id.bookmark, BookmarkActivity.class);
        ListView list = controller.get().findViewById(R.id.list);
        assertEquals("Paper Lantern Club", list.getItemAtPosition(0));
        assertEquals("m4k9", openedId(controller.get(), 0));

        context.getSharedPreferences("myFavoritesPrefs", Context.MODE_PRIVATE).edit().remove("m4k9").commit();
        // Pausing and resuming runs onResume again, which rebuilds the list from the preferences,
        // now without the entry.
        controller.pause().resume();
        assertEquals(0, list.getCount());
    }

    @Test
    public void newestListsItsTitlesAndOpensThem() throws Exception {
        NewestActivity newest = fromDrawer(R.id.newest, NewestActivity.class).get();
        ListView list = newest.findViewById(R.id.list);
        // Both pages, as the end of the first one shows on the screen.
        assertTitles(list, "Steel Meadow", "The Quiet Orbit", "Seven Kitchens");
        assertEquals("b2r5", openedId(newest, 0));
    }

    @Test
    public void scheduleListsItsTitles() throws Exception {
        // Two titles, which the served schedule pages give.
        ScheduleActivity schedule = fromDrawer(R.id.schedule, ScheduleActivity.class).get();
        assertTitles((ListView) schedule.findViewById(R.id.list), "Morning Harbor", "Seven Kitchens");
    }

    @Test
    public void genreListsTheChosenGenre() throws Exception {
        GenreActivity genre = fromDrawer(R.id.genre, GenreActivity.class).get();
        ListView list = genre.findViewById(R.id.list);
        // The spinner starts on its first item, which is the genre the first load asked for.
        assertTitles(list, "Morning Harbor", "Steel Meadow", "The Quiet Orbit");
        ((Spinner) genre.findViewById(R.id.genreSpinner)).setSelection(1);
        // Selecting position 1 calls onItemSelected, which refreshes the list with the second
        // genre and drops the first genre's rows.
        assertTitles(list, "Paper Lantern Club", "Seven Kitchens");
    }

    @Test
    public void dmcaAndPrivacyShowTheirText() {
        // Each resource's text begins with its own heading, so the test checks only the start.
        TextView dmca = fromDrawer(R.id.dmca, DMCAActivity.class).get().findViewById(R.id.text);
        assertTrue(dmca.getText().toString().startsWith("DMCA"));
        TextView policy = fromDrawer(R.id.privacy, PolicyActivity.class).get().findViewById(R.id.text);
        assertTrue(policy.getText().toString().startsWith("Privacy Policy"));
    }
}
