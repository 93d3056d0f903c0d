/*
 * Builds colour schemes from artwork bitmaps and applies a background colour to a view and to the
 * window's status and navigation bars. Generation hands its result to a
 * ColorSchemeGeneratedListener: immediately with the default dark scheme for missing or tiny
 * bitmaps, or from MediaNotificationProcessor's async palette callback otherwise. Each
 * bar-colouring method darkens the given colour slightly and paints the bars with it. It then sets
 * the light-bar system UI flags from that darkened colour's luminance, so bar icons contrast with
 * the bar. Immediate and animated variants share the same colour maths and both end in the same
 * flag update.
 */
package ru.lanneria.radio.utility;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.graphics.ColorUtils;

import ru.lanneria.radio.RadioApplication;
import ru.lanneria.radio.utility.mediastylepalette.MediaNotificationProcessor;

public class ColorUtility {
    public static void generateColorScheme(Bitmap bitmap, final ColorSchemeGeneratedListener listener) {
        Context context = RadioApplication.appContext;

        // A bitmap under 10 px in either dimension, or no bitmap, skips palette extraction, and
        // the listener is called synchronously on the caller's thread.
        if (bitmap == null || bitmap.getHeight() < 10 || bitmap.getWidth() < 10) {
            listener.onGenerated(ColorScheme.defaultDarkScheme());
        } else {
            MediaNotificationProcessor processor = new MediaNotificationProcessor(context);
            // The listener is called from the processor's callback, so it runs after this method
            // has returned.
            processor.getPaletteAsync(generatedProcessor -> {
                int backgroundColor = generatedProcessor.getBackgroundColor();
                int primaryColor = generatedProcessor.getPrimaryTextColor();
                int secondaryColor = generatedProcessor.getSecondaryTextColor();
                boolean isLight = generatedProcessor.isLight();
                ColorScheme colorScheme = new ColorScheme(primaryColor, secondaryColor, backgroundColor, isLight);
                listener.onGenerated(colorScheme);
            }, bitmap);
        }
    }

    public static boolean isColorTooLightForNightMode(int backgroundColor) {
        // Lightness threshold passed to MediaNotificationProcessor.isColorLight
        float defaultBias = 0.2f;
        // Delegates to MediaNotificationProcessor.isColorLight with a bias of 0.2.
        return MediaNotificationProcessor.isColorLight(backgroundColor, defaultBias);
    }

    /**
     * True if either the current resource configuration is in night mode or AppCompat's default
     * night mode is forced to MODE_NIGHT_YES. Either one is enough.
     */
    public static boolean isNightModeActive() {
        Context context = RadioApplication.appContext;
        int currentNightModeFlags = context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        int systemDefaultNightMode = AppCompatDelegate.getDefaultNightMode();

        return currentNightModeFlags == Configuration.UI_MODE_NIGHT_YES ||
                systemDefaultNightMode == AppCompatDelegate.MODE_NIGHT_YES;
    }

    public static void setActivityBackgroundColor(Activity activity, View backgroundView, int backgroundColor, boolean setStatusBar, boolean setBottomNavBar) {
        if (activity == null)
            return;

        // The view gets the exact colour; only the bars get the darkened shade computed below.
        backgroundView.setBackgroundColor(backgroundColor);
        setStatusAndBottomNavBarsForBackgroundColor(
                activity.getWindow(),
                backgroundColor,
                setStatusBar,
                setBottomNavBar);
    }

    public static void setActivityBackgroundColorAnimated(Activity activity, View backgroundView, int backgroundColor, boolean setStatusBar, boolean setBottomNavBar) {
        if (activity == null)
            return;

        // The background must be a ColorDrawable or null; with null there is no start colour, so
        // the change is applied at once without animation.
        ColorDrawable colorDrawable = (ColorDrawable) backgroundView.getBackground();
        if (colorDrawable != null) {
            int initialColor = colorDrawable.getColor();
            // Animates through the view's setBackgroundColor setter, blending ARGB values over 200
            // ms from the current colour to the target.
            ObjectAnimator
                    .ofObject(
                            backgroundView,
                            "backgroundColor",
                            new ArgbEvaluator(),
                            initialColor, backgroundColor)
                    .setDuration(200)
                    .start();
            setStatusAndBottomNavBarsForBackgroundColorAnimated(
                    activity.getWindow(),
                    backgroundColor,
                    setStatusBar,
                    setBottomNavBar);
        } else {
            setActivityBackgroundColor(activity, backgroundView, backgroundColor, setStatusBar, setBottomNavBar);
        }
    }

    /**
     * Only runs on Lollipop and later. Both bars get the same colour, which is the background with
     * HSL lightness lowered by 0.04; for example, lightness 0.50 becomes 0.46.
     */
    public static void setStatusAndBottomNavBarsForBackgroundColor(Window window, int backgroundColor, boolean setStatusBar, boolean setBottomNavBar) {
        if (window == null)
            return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            float[] hsl = new float[3];
            ColorUtils.colorToHSL(backgroundColor, hsl);
            float luminosityFactor = 0.04f;
            hsl[2] -= luminosityFactor;
            int statusBarColor = ColorUtils.HSLToColor(hsl);
            if (setStatusBar)
                window.setStatusBarColor(statusBarColor);
            if (setBottomNavBar)
                window.setNavigationBarColor(statusBarColor);
            // The flags are chosen from the darkened bar colour, not the original background, so
            // they match what is actually drawn in the bars.
            updateStatusAndBottomNavBarsForBackgroundColor(window, statusBarColor, setStatusBar, setBottomNavBar);
        }
    }

    public static void setStatusAndBottomNavBarsForBackgroundColorAnimated(Window window, int backgroundColor, boolean setStatusBar, boolean setBottomNavBar) {
        if (window == null)
            return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            float[] hsl = new float[3];
            ColorUtils.colorToHSL(backgroundColor, hsl);
            float luminosityFactor = 0.04f;
            hsl[2] -= luminosityFactor;
            int statusBarColor = ColorUtils.HSLToColor(hsl);
            if (setStatusBar) {
                // Each bar animates from whatever colour it shows now, so a change made
                // mid-animation starts from the current blended value.
                int currentColor = window.getStatusBarColor();
                ObjectAnimator
                        .ofObject(
                                window,
                                "statusBarColor",
                                new ArgbEvaluator(),
                                currentColor, statusBarColor)
                        .setDuration(200)
                        .start();
            }
            if (setBottomNavBar) {
                int currentColor = window.getNavigationBarColor();
                ObjectAnimator
                        .ofObject(
                                window,
                                "navigationBarColor",
                                new ArgbEvaluator(),
                                currentColor, statusBarColor)
                        .setDuration(200)
                        .start();
            }
            // Flags are set at once from the final colour, while the bar colours are still
            // animating toward it.
            updateStatusAndBottomNavBarsForBackgroundColor(window, statusBarColor, setStatusBar, setBottomNavBar);
        }
    }

    /**
     * Luminance above 0.5 counts as light. A light colour sets the light-status-bar flag (API 23+)
     * and the light-navigation-bar flag (API 26+), which give dark icons; a dark colour clears
     * them. Flags for a bar left unrequested stay as they were.
     */
    private static void updateStatusAndBottomNavBarsForBackgroundColor(Window window, int backgroundColor, boolean setStatusBar, boolean setBottomNavBar) {
        if (window == null)
            return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            boolean isBackgroundLight = ColorUtils.calculateLuminance(backgroundColor) > 0.5;
            View decorView = window.getDecorView();

            // Force the changes on the content view
            View contentView = window.findViewById(Window.ID_ANDROID_CONTENT);

            // Update the system bars to be contrasting
            int systemUiFlags = decorView.getSystemUiVisibility();
            if (isBackgroundLight) {
                if (setStatusBar && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    systemUiFlags = systemUiFlags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                if (setBottomNavBar && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    systemUiFlags = systemUiFlags | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            } else {
                if (setStatusBar && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    systemUiFlags = systemUiFlags & (~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                if (setBottomNavBar && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    systemUiFlags = systemUiFlags & (~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            }

            // The same flag set is written to both the content view and the decor view.
            contentView.setSystemUiVisibility(systemUiFlags);

            // Set the changes on the decor view
            decorView.setSystemUiVisibility(systemUiFlags);
        }
    }
}
