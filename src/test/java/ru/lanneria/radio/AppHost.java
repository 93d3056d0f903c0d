/*
 * Helpers that tests call to drive the app's main looper while real background threads do their
 * work. idleUntil alternates looper idling with short sleeps until a condition holds or a
 * wall-clock deadline passes; idleFor builds on it. launch starts MainActivity and waits for its
 * tabs, and currentPage and texts read what the pager shows.
 */
package ru.lanneria.radio;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ru.lanneria.radio.activities.MainActivity;

/**
 * The host's part inside the sandbox: runs the main looper while the app's background threads
 * (API connection, loaders, streams) work, until a condition holds.
 */
public final class AppHost {

    private AppHost() {
    }

    public static void idleUntil(BooleanSupplier condition) {
        // The default budget is 30 seconds of wall-clock time.
        idleUntil(condition, 30_000);
    }

    public static void idleUntil(BooleanSupplier condition, long timeoutMillis) {
        // The deadline is wall-clock rather than looper time because the awaited work runs on real
        // threads.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            // The looper is idled before each check so that results posted from background threads
            // have been delivered; the condition is evaluated at least once even when the timeout
            // is 0.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in " + timeoutMillis + " ms");
            }
            try {
                // The 20 ms pause gives background threads time to progress between idles.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper for a while, as the device would while nothing is awaited. */
    public static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        // The extra second keeps idleUntil's own timeout from firing before the clock reaches end.
        idleUntil(() -> System.currentTimeMillis() >= end, millis + 1_000);
    }

    /** Starts the launcher as the system would and waits until its tabs have arrived. */
    public static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        com.google.android.material.tabs.TabLayout tabs = activity.findViewById(R.id.tabs);
        // More than three tabs means the server's categories have arrived, since StartTest expects
        // six once they have.
        idleUntil(() -> tabs.getTabCount() > 3);
        return activity;
    }

    /** The page the launcher shows: the one resumed fragment of its pager. */
    public static Fragment currentPage(MainActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Only a resumed fragment whose view sits directly in the pager counts; null while no
            // such page exists yet.
            if (fragment.isResumed() && fragment.getView() != null
                    && fragment.getView().getParent() == activity.findViewById(R.id.pager)) {
                return fragment;
            }
        }
        return null;
    }

    /** The texts of all shown TextViews with this id under root, in layout order. */
    public static List<String> texts(View root, int id) {
        List<String> texts = new ArrayList<>();
        // A missing or hidden view adds nothing and its subtree is not searched, so only views
        // shown on screen contribute.
        if (root == null || root.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (root.getId() == id && root instanceof TextView) {
            texts.add(((TextView) root).getText().toString());
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts.addAll(texts(group.getChildAt(i), id));
            }
        }
        return texts;
    }
}
