/*
 * Shows the equalizer screen. Once the view exists, it applies the saved enabled flag, draws one
 * slider per band of the shared controller's effect, lists the device presets plus a trailing
 * manual entry, and restores the saved band levels. Sliders work in offsets from the lowest band
 * level, so values are shifted by that minimum on the way to and from the effect. Picking a device
 * preset loads its levels into the sliders, while moving a slider by hand saves the level and
 * switches the selection to the manual entry.
 */
package com.synonex.equalizer

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.synonex.equalizer.adapter.PresetAdapter
import com.synonex.equalizer.data.Preset
import com.synonex.equalizer.view.EqualizerView
import org.json.JSONObject

class EQFragment : Fragment(), EqualizerView.EventListener {
    /**
     * Read when the fragment is constructed, so EQController.init must already have run.
     */
    private val eqController: EQController = EQController.instance
    private val TAG = EQFragment::class.java.simpleName

    private var presetAdapter: PresetAdapter? = null
    private val presetList: ArrayList<Preset> = ArrayList(0)
    private var cachedBandSettings: JSONObject? = null

    /**
     * setupMedia runs before the adapter exists, so it only toggles the controller;
     * setupPresetList then passes the flag to the adapter itself. The bands must be set on the
     * view before setupPreviousSettings writes levels into it.
     */
    private fun init() {
        setupMedia()
        setupEqualizerView()
        setupPresetList()
        setupPreviousSettings()
    }

    private fun setBandLevel(bandId: Short, level: Short) {
        eqController.eq?.setBandLevel(bandId, level)
    }

    private fun setSelectedPreset(position: Int, preset: Preset) {
        // Choosing the preset that is already saved does nothing.
        if (AppSettings.getSettingAsString(eqController.context, "settings_eq_preset") == preset.name) return

        AppSettings.setSetting(
            eqController.context,
            "settings_eq_preset",
            preset.name!!
        )

        val presetCount = eqController.eq!!.numberOfPresets
        Log.d(TAG, "setSelectedPreset => presets: $presetCount, position: $position")
        // Device presets take the indexes below numberOfPresets and the manual entry is appended
        // after them, so this test separates the two.
        if (position < presetCount) {
            eqController.eq!!.usePreset(position.toShort())
            val bands = eqController.eq!!.numberOfBands
            val minEQLevel = eqController.eq!!.bandLevelRange?.get(0)
            for (band in 0 until bands) {
                // Reads back what usePreset applied and shifts it into slider range; for example,
                // -300 with a minimum of -1500 becomes 1200.
                val bandLevel: Int = eqController.eq!!
                    .getBandLevel(band.toShort()).minus(minEQLevel!!)
                Log.d(TAG, "setSelectedPreset => band: $band, level: $bandLevel")
                requireView().findViewById<EqualizerView>(R.id.view_eq).setBandLevel(band, bandLevel)
            }
        } else {
            // The manual entry has no effect preset to apply, so only the list selection changes.
            presetAdapter?.setCurrentPreset(preset.name)
            presetAdapter?.check(position)
        }
    }

    private fun setupEqualizerView() {
        val freqs = mutableListOf<Int>()
        if (eqController.eq != null) {
            val bands = eqController.eq!!.numberOfBands
            val minEQLevel = eqController.eq!!.bandLevelRange[0].toInt()
            val maxEQLevel = eqController.eq!!.bandLevelRange[1].toInt()
            for (band in 0 until bands) {
                // getCenterFreq reports milliHertz, so dividing by 1000 gives Hz; for example,
                // 60000 becomes 60.
                val frequency = (eqController.eq!!.getCenterFreq(band.toShort()) / 1000)
                freqs.add(frequency)
            }
            freqs.forEach { freq -> Log.d(TAG, "Center frequency: $freq Hz") }
            requireView().findViewById<EqualizerView>(R.id.view_eq).setBands(freqs)
            requireView().findViewById<EqualizerView>(R.id.view_eq)
                .setMax(maxEQLevel - minEQLevel)
            requireView().findViewById<EqualizerView>(R.id.view_eq).setBandListener(this)
            requireView().findViewById<EqualizerView>(R.id.view_eq).draw()
        }
    }

    private fun setupMedia() {
        val isEnabled = AppSettings.getSettingAsBoolean(eqController.context, "settings_eq_enabled")
        enableEqualizer(isEnabled)
    }

    private fun setupPresetList() {
        val isEnabled = AppSettings.getSettingAsBoolean(eqController.context, "settings_eq_enabled")
        var currentPreset = AppSettings.getSettingAsString(eqController.context, "settings_eq_preset")
        // With nothing saved, Normal is shown as the current preset.
        if (currentPreset.isEmpty()) {
            currentPreset = "Normal"
        }

        presetAdapter = PresetAdapter(requireActivity()) { position: Int, preset: Preset ->
            setSelectedPreset(position, preset)
        }
        presetAdapter?.setEnabled(isEnabled)
        presetAdapter?.setCurrentPreset(currentPreset)

        requireView().findViewById<RecyclerView>(R.id.list_preset).layoutManager =
            LinearLayoutManager(requireActivity())
        requireView().findViewById<RecyclerView>(R.id.list_preset).isNestedScrollingEnabled = true
        requireView().findViewById<RecyclerView>(R.id.list_preset).adapter = presetAdapter

        presetList.clear()
        // Without an effect, the adapter gets no preset list.
        if (eqController.eq != null) {
            val presetAmount = eqController.eq!!.numberOfPresets
            for (i in 0 until presetAmount) {
                val presetName = eqController.eq!!.getPresetName(i.toShort())
                presetList.add(Preset(presetName))
            }
            val customPreset = getString(R.string.manual_preset_name)
            // Appended last, so its index equals numberOfPresets.
            presetList.add(Preset(customPreset))
            presetAdapter?.setPresetList(presetList)
            presetAdapter?.notifyDataSetChanged()
        }
    }

    private fun setupPreviousSettings() {
        cachedBandSettings = AppSettings.getSettingList(eqController.context, "settings_eq_band_level")
        // With no effect there are zero bands, so nothing is restored.
        val bands = eqController.eq?.numberOfBands ?: 0
        for (band in 0 until bands) {
            if (cachedBandSettings!!.has(band.toString())) {
                val cachedLevel = cachedBandSettings!!.getString(band.toString())?.toInt()
                val bandLevel = cachedLevel?.plus(eqController.eq!!.bandLevelRange?.get(0)!!)
                Log.d(TAG, "Cached value => band: $band, level: $bandLevel")
                setBandLevel(band.toShort(), bandLevel!!.toShort())
                // The slider gets the stored offset, while the effect gets that offset shifted by
                // the minimum.
                requireView().findViewById<EqualizerView>(R.id.view_eq).setBandLevel(band, cachedLevel!!)
            }
        }
    }

    fun enableEqualizer(enable: Boolean) {
        eqController.setEnabled(enable)
        // The adapter is still null during the first call, which comes from setupMedia.
        if (presetAdapter != null) {
            presetAdapter!!.enableAll(enable)
        }
    }

    override fun onBandLevelChanged(bandId: Int, value: Int, fromUser: Boolean) {
        if (eqController.eq == null) return

        val minEQLevel = eqController.eq!!.bandLevelRange[0]
        // For example, a slider value of 1500 with a minimum of -1500 sets the band to 0.
        val bandLevel = ((value + minEQLevel).toShort())

        Log.d(TAG, "bandId: $bandId, bandLevel: $bandLevel, fromUser: $fromUser ")

        // Saves the slider offset, not the applied level, keyed by band id.
        AppSettings.addSettingToList(eqController.context, bandId.toString(), value)

        setBandLevel(bandId.toShort(), bandLevel)

        val customPreset = getString(R.string.manual_preset_name)
        if (fromUser) {
            // Looks up the manual entry by name; once it is the saved preset, setSelectedPreset
            // returns early on later moves.
            val index = presetList.indexOf(presetList.filter { it.name == customPreset }[0])
            setSelectedPreset(index, presetList.filter { it.name == customPreset }[0])
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_eq, container, false)
    }

    /**
     * init calls requireView, so it can only run after the view has been created.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init()
    }
}
