/*
 * Immutable holder for the colours a player screen uses: a primary and secondary text colour, a
 * background colour, and whether that background counts as light.
 */
package ru.lanneria.radio.utility;

import android.content.Context;

import ru.lanneria.radio.R;
import ru.lanneria.radio.RadioApplication;

public class ColorScheme {
    private final int primaryColor;
    private final int secondaryColor;
    private final int backgroundColor;
    private final boolean isLight;

    public ColorScheme(int primaryColor, int secondaryColor, int backgroundColor, boolean isLight) {
        this.primaryColor = primaryColor;
        this.secondaryColor = secondaryColor;
        this.backgroundColor = backgroundColor;
        this.isLight = isLight;
    }

    public int getPrimaryColor() {
        return primaryColor;
    }
    public int getSecondaryColor() {
        return secondaryColor;
    }
    public int getBackgroundColor() {
        return backgroundColor;
    }
    public boolean isLight() {
        return isLight;
    }

    /**
     * Fallback scheme built from app resources, with both text colours set to the same light
     * colour over the dark background and isLight false. It reads RadioApplication.appContext, so
     * that context must already be set.
     */
    public static ColorScheme defaultDarkScheme() {
        Context context = RadioApplication.appContext;
        int backgroundColor = context.getResources().getColor(R.color.playerColorPrimaryDark);
        int primaryColor = context.getResources().getColor(R.color.playerColorPrimaryLight);
        int secondaryColor = context.getResources().getColor(R.color.playerColorPrimaryLight);
        return new ColorScheme(primaryColor, secondaryColor, backgroundColor, false);
    }
}
