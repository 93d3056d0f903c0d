/*
 * Checks two colour and bitmap helpers: the bar colouring in ColorUtility, and the mask shaping of
 * station logos for both StationLogoTransformation classes, which share a name across two
 * packages. Each logo test fills a 144×144 bitmap with blue and expects the mask to keep the
 * centre and clear the corner.
 */
package ru.lanneria.radio.utility;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Window;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

import ru.lanneria.radio.HostRunner;
import ru.lanneria.radio.R;

@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilityTest {

    @Test
    public void barsTakeTheBackgroundWithItsLightnessLowered() {
        Window window = Robolectric.buildActivity(Activity.class).setup().get().getWindow();
        // Red has lightness 0.5; 0.46 gives 235 in the red channel.
        ColorUtility.setStatusAndBottomNavBarsForBackgroundColor(window, Color.RED, true, true);
        // With full saturation and lightness under one half, the red channel is 2 × lightness ×
        // 255, here 0.92 × 255 ≈ 234.6, rounded to 235; green and blue stay 0.
        assertEquals(Color.rgb(235, 0, 0), window.getStatusBarColor());
        assertEquals(Color.rgb(235, 0, 0), window.getNavigationBarColor());
    }

    @Test
    public void aLogoOfTheMaskSizeKeepsItsPixelsInsideTheMask() {
        int[] pixels = new int[144 * 144];
        Arrays.fill(pixels, Color.BLUE);
        // Immutable and as large as the mask, so no scaling is needed.
        Bitmap logo = Bitmap.createBitmap(pixels, 144, 144, Bitmap.Config.ARGB_8888);
        Bitmap shaped = StationLogoTransformation.getInstance(RuntimeEnvironment.getApplication().getResources(),
                R.drawable.bg_stations_list_mask).transform(logo);
        // The centre lies inside the mask and the corner outside, so one pixel of each shows the
        // shape was applied without moving the logo.
        assertEquals(Color.BLUE, shaped.getPixel(72, 72));
        assertEquals(Color.TRANSPARENT, shaped.getPixel(0, 0));
    }

    @Test
    public void theOlderTransformationKeepsALogoOfTheMaskSizeToo() {
        int[] pixels = new int[144 * 144];
        Arrays.fill(pixels, Color.BLUE);
        Bitmap logo = Bitmap.createBitmap(pixels, 144, 144, Bitmap.Config.ARGB_8888);
        // The unqualified name resolves to this test's own package, so the class in
        // ru.lanneria.radio is reached by its full name.
        Bitmap shaped = ru.lanneria.radio.StationLogoTransformation.getInstance(RuntimeEnvironment.getApplication()
                .getResources(), R.drawable.bg_stations_list_mask).transform(logo);
        assertEquals(Color.BLUE, shaped.getPixel(72, 72));
        assertEquals(Color.TRANSPARENT, shaped.getPixel(0, 0));
    }
}
