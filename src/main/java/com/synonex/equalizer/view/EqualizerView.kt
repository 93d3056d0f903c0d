/*
 * Custom LinearLayout that builds its rows in code. Callers set the bands (a list of centre
 * frequencies, where a band's id is its index), the max and the listener, then call draw. setMax
 * after draw also updates the existing sliders, but new bands need another draw. seekBars keeps
 * the sliders in band order so setBandLevel can find them by index.
 */
package com.synonex.equalizer.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import com.synonex.equalizer.R

/**
 * One row per band: its centre frequency and a slider running 0..max. Levels are offsets from the
 * equalizer's lowest level. Slider drags report fromUser = true, setBandLevel reports
 * fromUser = false.
 */
class EqualizerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    interface EventListener {
        fun onBandLevelChanged(bandId: Int, value: Int, fromUser: Boolean)
    }

    private var bands: List<Int> = emptyList()
    private var max = 0
    private var listener: EventListener? = null
    private val seekBars = ArrayList<SeekBar>()

    init {
        orientation = VERTICAL
    }

    fun setBands(bands: List<Int>) {
        this.bands = bands
    }

    fun setMax(max: Int) {
        this.max = max
        // Existing sliders clamp their progress to the new max.
        seekBars.forEach { it.max = max }
    }

    fun setBandListener(listener: EventListener) {
        this.listener = listener
    }

    /**
     * Rebuilds the rows from the bands and max set so far; every slider starts at 0.
     */
    fun draw() {
        removeAllViews()
        // Cleared together with the views, so the indexes match only the rows drawn now.
        seekBars.clear()
        bands.forEachIndexed { band, frequency ->
            val row = LinearLayout(context)
            row.orientation = HORIZONTAL
            row.gravity = Gravity.CENTER_VERTICAL

            val label = TextView(context)
            label.text = frequencyLabel(frequency)
            // A fixed 64 dp label width keeps every slider starting at the same x.
            row.addView(label, LayoutParams(dpToPx(64), LayoutParams.WRAP_CONTENT))

            val seekBar = SeekBar(context)
            seekBar.max = max
            seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    // Changes made by setBandLevel are reported there.
                    if (fromUser) listener?.onBandLevelChanged(band, progress, true)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {
                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {
                }
            })
            // Zero width with weight 1 lets the slider fill the rest of the row.
            row.addView(seekBar, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))

            seekBars.add(seekBar)
            addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
    }

    /**
     * A band without a slider (before draw) is ignored. The level is clamped to 0..max.
     */
    fun setBandLevel(band: Int, level: Int) {
        val seekBar = seekBars.getOrNull(band) ?: return
        seekBar.progress = level
        // Reports the slider's clamped value, not level. Example: with max 3000, level 3500 shows
        // and reports 3000, and level -10 reports 0.
        listener?.onBandLevelChanged(band, seekBar.progress, false)
    }

    /**
     * 60 gives "60 Гц", 1000 "1 кГц", 3600 "3,6 кГц" (decimal separator of the default locale).
     */
    private fun frequencyLabel(frequency: Int): String {
        return if (frequency < 1000) {
            context.getString(R.string.eq_frequency_hz, frequency.toString())
        } else if (frequency % 1000 == 0) {
            context.getString(R.string.eq_frequency_khz, (frequency / 1000).toString())
        } else {
            // Rounded to one decimal, half up: 2250 shows 2.3, with the default locale's
            // separator.
            context.getString(R.string.eq_frequency_khz, String.format("%.1f", frequency / 1000f))
        }
    }

    private fun dpToPx(dp: Int): Int {
        // Truncates toward zero: 64 dp is 96 px at density 1.5 and 168 px at 2.625.
        return (dp * resources.displayMetrics.density).toInt()
    }
}
