/*
 * Starts the app as a user would and reports what it shows. It waits for the launcher's current
 * page to list stations, gives the logos time to load, prints every tab (marking the selected one)
 * and every station title, then draws the decor view into a bitmap and writes it out as a PNG.
 * There are no assertions: it fails only if a wait times out or the file cannot be written. NATIVE
 * graphics mode is what makes the drawing produce real pixels.
 */
package ru.lanneria.radio;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ru.lanneria.radio.activities.MainActivity;

/**
 * The app's start under Robolectric as its host (the README's start command): the launcher against
 * the stub server, its tabs and shown stations printed and the screen written to
 * target/screenshot.png.
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        MainActivity activity = AppHost.launch();
        List<String> stations = new ArrayList<>();
        // Grid titles (radio_title) and list titles (station_title) are both gathered, since the
        // shown page may use either layout; the list is cleared on each poll so that only the
        // latest read remains.
        AppHost.idleUntil(() -> {
            Fragment page = AppHost.currentPage(activity);
            stations.clear();
            if (page != null) {
                stations.addAll(AppHost.texts(page.getView(), R.id.radio_title));
                stations.addAll(AppHost.texts(page.getView(), R.id.station_title));
            }
            return !stations.isEmpty();
        });
        // Time for the station logos to arrive, and for Picasso's batch delay on the looper clock.
        AppHost.idleFor(2_000);
        // This advances the looper's own clock, which the wall-clock wait before it does not move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        TabLayout tabs = activity.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("Tab: " + tabs.getTabAt(i).getText()
                    + (tabs.getSelectedTabPosition() == i ? " (shown)" : ""));
        }
        for (String station : stations) {
            System.out.println("Station: " + station);
        }

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; createBitmap throws if either side is
        // 0.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so target must already exist there or
        // FileOutputStream throws.
        try (OutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }
}
