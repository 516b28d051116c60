/*
 * Starts from the splash screen and lets the main looper run for one second so its delayed start
 * of UserActivity fires. It then builds that activity from the recorded intent and checks the
 * second row its adapter renders.
 */
package com.renrilor.anime9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends SiteTest {

    @Test
    public void splashOpensRecentlyUpdatedWithTheServedRows() throws Exception {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // idleFor runs the tasks posted with delays of up to 1000 ms; a longer splash delay would
        // leave no started activity to read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        UserActivity user = Robolectric.buildActivity(UserActivity.class, next).setup().get();
        final ListView list = user.findViewById(R.id.list);
        waitFor(() -> list.getCount() >= 2);
        assertEquals("Recently Updated", user.getTitle().toString());
        // getView with a null convertView inflates a fresh row, so its texts can be checked
        // without the list being laid out.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Paper Lantern Club", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("Ep 12", ((TextView) row.findViewById(R.id.episode)).getText().toString());
        // The type text is the card's labels joined together; a card with only a dub label gives
        // "Dub".
        assertEquals("Dub", ((TextView) row.findViewById(R.id.type)).getText().toString());
    }
}
