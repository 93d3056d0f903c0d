/*
 * Computes four values from one artwork bitmap and keeps them in fields read through getters.
 * getPaletteAsync is the only path that fills them, so until its listener runs the getters return
 * 0 and false. processPalette sets the background first, then tests every swatch against it for
 * text, then blends the secondary colour from both, so its steps must stay in that order.
 */
package ru.lanneria.radio.utility.mediastylepalette;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;
import androidx.palette.graphics.Palette;

import ru.lanneria.radio.R;

/**
 * Picks media-style colours from an artwork bitmap: the dominant colour as background and the
 * most common colour that reads well on it as text.
 */
public class MediaNotificationProcessor {
    private static final float LIGHT_BACKGROUND_BIAS = 0.5f;
    /**
     * Contrast ratio a swatch needs against the background to serve as text; the scale runs from 1
     * for equal colours to 21 for black on white.
     */
    private static final double MIN_TEXT_CONTRAST = 4.5;
    /**
     * Share of the background mixed into the secondary text: 0.3 keeps 70% of the primary colour,
     * so white text on black becomes a grey of 178 in each channel.
     */
    private static final float SECONDARY_TEXT_BLEND = 0.3f;

    private final Context context;
    private int backgroundColor;
    private int primaryTextColor;
    private int secondaryTextColor;
    private boolean isLight;

    public MediaNotificationProcessor(Context context) {
        this.context = context;
    }

    /**
     * The palette is built off the main thread; the listener is called on the main thread once the
     * colours are set.
     */
    public void getPaletteAsync(OnPaletteLoadedListener listener, Bitmap bitmap) {
        // Without filters every colour counts, so near-white or near-black artwork still gives a
        // dominant swatch.
        Palette.from(bitmap).clearFilters().generate(palette -> {
            processPalette(palette);
            listener.onPaletteLoaded(this);
        });
    }

    private void processPalette(Palette palette) {
        Palette.Swatch dominant = palette != null ? palette.getDominantSwatch() : null;
        backgroundColor = dominant != null
                ? dominant.getRgb()
                : context.getResources().getColor(R.color.playerColorPrimaryDark);
        isLight = isColorLight(backgroundColor, LIGHT_BACKGROUND_BIAS);

        Palette.Swatch textSwatch = null;
        if (palette != null) {
            // The dominant swatch is never picked, as its contrast with itself is 1. Of the
            // swatches that pass, the largest population wins, and on a tie the first one seen
            // stays because the comparison is strict.
            for (Palette.Swatch swatch : palette.getSwatches()) {
                if (ColorUtils.calculateContrast(swatch.getRgb(), backgroundColor) >= MIN_TEXT_CONTRAST
                        && (textSwatch == null || swatch.getPopulation() > textSwatch.getPopulation())) {
                    textSwatch = swatch;
                }
            }
        }
        // No artwork colour stands out enough, so black or white is taken, whichever contrasts.
        primaryTextColor = textSwatch != null ? textSwatch.getRgb() : (isLight ? Color.BLACK : Color.WHITE);
        secondaryTextColor = ColorUtils.blendARGB(primaryTextColor, backgroundColor, SECONDARY_TEXT_BLEND);
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getPrimaryTextColor() {
        return primaryTextColor;
    }

    public int getSecondaryTextColor() {
        return secondaryTextColor;
    }

    public boolean isLight() {
        return isLight;
    }

    /**
     * True when the colour's relative luminance (0 black .. 1 white) is above the bias.
     */
    public static boolean isColorLight(int color, float bias) {
        // With bias 0.5, pure red (luminance about 0.21) counts as dark and pure yellow (about
        // 0.93) as light.
        return ColorUtils.calculateLuminance(color) > bias;
    }

    public interface OnPaletteLoadedListener {
        void onPaletteLoaded(MediaNotificationProcessor processor);
    }
}
