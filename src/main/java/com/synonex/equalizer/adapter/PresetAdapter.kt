/*
 * RecyclerView adapter that shows a list of presets as radio buttons. Its state lives in three
 * fields. The plain setters change them without redrawing, so callers must follow them with a
 * notify call, or use check and enableAll, which redraw every row. The checked state is matched by
 * name, so two presets with the same name are both checked.
 */
package com.synonex.equalizer.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.RadioButton
import androidx.recyclerview.widget.RecyclerView
import com.synonex.equalizer.R
import com.synonex.equalizer.data.Preset

/**
 * One radio button per preset; the one named like the current preset is checked. While disabled
 * no row can be tapped. A tap checks its row and reports the position and preset.
 */
class PresetAdapter(
    private val context: Context,
    private val onPresetSelected: (Int, Preset) -> Unit
) : RecyclerView.Adapter<PresetAdapter.ViewHolder>() {

    private var presets: List<Preset> = emptyList()
    private var currentPreset: String? = null
    private var enabled = true

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    fun setCurrentPreset(name: String?) {
        currentPreset = name
    }

    fun setPresetList(presets: List<Preset>) {
        this.presets = presets
    }

    /**
     * Makes the preset at position the current one and redraws the rows.
     */
    fun check(position: Int) {
        currentPreset = presets[position].name
        notifyDataSetChanged()
    }

    fun enableAll(enable: Boolean) {
        setEnabled(enable)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return presets.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.list_item_preset, parent, false)
        // The root view of list_item_preset must be a RadioButton; the cast throws otherwise.
        return ViewHolder(view as RadioButton)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val preset = presets[position]
        holder.presetButton.text = preset.name
        holder.presetButton.isChecked = preset.name == currentPreset
        // The enabled flag takes effect only when a row is bound, which is why enableAll redraws.
        holder.presetButton.isEnabled = enabled
        holder.presetButton.setOnClickListener {
            // position is the one captured at bind time. check runs before the callback, so the
            // caller already sees the new current preset.
            check(position)
            onPresetSelected(position, preset)
        }
    }

    class ViewHolder(val presetButton: RadioButton) : RecyclerView.ViewHolder(presetButton)
}
