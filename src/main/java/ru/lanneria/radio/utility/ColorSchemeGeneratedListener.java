/*
 * Callback that receives a ColorScheme once it has been produced.
 */
package ru.lanneria.radio.utility;

public interface ColorSchemeGeneratedListener {
    void onGenerated(ColorScheme colorScheme);
}
