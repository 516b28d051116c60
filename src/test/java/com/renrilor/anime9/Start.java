/*
 * Launches the app as the launcher would, and follows the splash screen's next intent to the first
 * real screen. It then lets that screen's list fill from the stub site and prints one line per
 * row: title, episode and type. Nothing is asserted, so it fails only if the list never gets a
 * first item within waitFor's limit.
 */
package com.renrilor.anime9;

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
import org.robolectric.android.controller.ActivityController;

/**
 * The README's start (not one of the tests): starts the app as Android does, from the launcher's
 * SplashScreenActivity, against the stub site, and prints what the screen it opens shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start extends SiteTest {

    @Test
    public void start() throws Exception {
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // A second of looper time runs any start the splash screen has queued or delayed, so the
        // next started activity can be read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        UserActivity screen = Robolectric.buildActivity(UserActivity.class, next).setup().get();
        final ListView list = screen.findViewById(R.id.list);
        waitFor(() -> list.getCount() > 0);
        // Later pages load as the end of the list shows; give them a moment.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
        System.out.println("\n== " + screen.getTitle() + " ==");
        for (int position = 0; position < list.getCount(); position++) {
            // A null convertView leaves the adapter no view to reuse, so each position gets its
            // own row to read from.
            View row = list.getAdapter().getView(position, null, list);
            System.out.println(text(row, R.id.title) + " | " + text(row, R.id.episode) + " | " + text(row, R.id.type));
        }
    }

    /**
     * Assumes the row holds a view with this id and that it is a TextView; otherwise the call
     * throws.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
