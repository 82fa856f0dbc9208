/*
 * Runs the app end to end in one test. It starts PodcastServer, binds the audio and cache
 * services, and launches the screen chosen by the screen property. It then waits for the list to
 * fill, optionally taps a row and waits for playback to report a title and a length, and prints
 * each visible row and the now-playing line. The finally block stops the server whether or not any
 * step fails.
 */
package com.mivorio.dev27966.app211336;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import podcast.server.PodcastServer;

/**
 * The app's start (README): launches a playlist screen under Robolectric, which stands in for the
 * phone, with the podcast server stand-in running, and prints what the screen shows.
 * -Dscreen=Audio2033X picks the screen (default Audio20335); -Dplay=N taps row N first.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        PodcastServer server = PodcastServer.start();
        try {
            PhoneHost.setUp(RuntimeEnvironment.getApplication());
            ServiceHost host = new ServiceHost();
            // Both services are bound with the same actions the app's screens use, as
            // TrackListAdapter does for the cache.
            host.bind(AudioService.class, "com.mivorio.dev27966.app211336.audio.action.START");
            host.bind(AudioCacheService.class, "com.mivorio.dev27966.app211336.AudioCache.action.START");
            // The name is resolved in this test's package. An unknown name throws
            // ClassNotFoundException, and a class that is not an Activity makes asSubclass throw
            // ClassCastException.
            Class<? extends Activity> screen = Class.forName(AppStart.class.getPackage().getName() + "."
                    + System.getProperty("screen", "Audio20335")).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
            Activity activity = controller.get();
            RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
            // Waits, with a 20000 ms limit, until the adapter exists and reports at least one
            // track.
            host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 20000);
            if (System.getProperty("play") != null) {
                // Rows exist only after a layout pass, so one is forced before the tap. N counts
                // from 0 among the rows that fit in the 2400 px height.
                relayout(activity);
                list.getChildAt(Integer.parseInt(System.getProperty("play"))).performClick();
                TextView nowPlaying = (TextView) activity.findViewById(R.id.track_title);
                // The title must move off the no_track text and be non-empty, and then the total
                // time must move off 0:00, before anything is printed.
                host.runUntil(() -> !activity.getString(R.string.no_track).contentEquals(nowPlaying.getText())
                        && nowPlaying.getText().length() > 0, 10000);
                TextView total = (TextView) activity.findViewById(R.id.time_total);
                host.runUntil(() -> !"0:00".contentEquals(total.getText()), 5000);
            }
            // Lays out again so the rows rebind with the status the tap produced.
            relayout(activity);
            System.out.println();
            System.out.println("== " + activity.getTitle() + " ==");
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                // Rows are numbered from 1, and the status appears in brackets only when it is
                // non-empty.
                System.out.println((i + 1) + ". " + text(row, R.id.row_title) + " - " + text(row, R.id.row_description)
                        + (text(row, R.id.row_status).isEmpty() ? "" : "  [" + text(row, R.id.row_status) + "]"));
            }
            System.out.println("Now playing: " + text(activity.getWindow().getDecorView(), R.id.track_title)
                    + "  " + text(activity.getWindow().getDecorView(), R.id.time_current)
                    + " / " + text(activity.getWindow().getDecorView(), R.id.time_total));
            System.out.println();
            // Ends the screen's lifecycle before the finally block stops the server.
            controller.pause().stop().destroy();
        } finally {
            server.stop();
        }
    }

    /**
     * Measures and lays out the whole window at exactly 1080 by 2400 px, which makes RecyclerView
     * create its visible child rows.
     */
    private static void relayout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 2400);
    }

    private static String text(View parent, int id) {
        TextView view = (TextView) parent.findViewById(id);
        // A missing view gives an empty string, so printing never fails on a screen that lacks one
        // of the ids.
        return view != null ? view.getText().toString() : "";
    }
}
