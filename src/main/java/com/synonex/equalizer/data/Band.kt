/*
 * Holds one equalizer band's frequency and level limits plus its mutable current level, and
 * converts it to and from a JSONObject under the same five keys, so a written object reads back as
 * an equal band.
 */
package com.synonex.equalizer.data

import org.json.JSONObject

data class Band(val freqMin : Int, val freqMax : Int, val levelMin : Int, val levelMax : Int, var level : Int) {

    fun centerFreq(): Int {
        // Integer division truncates, e.g. 60 and 231 give 60 + 85 = 145.
        return freqMin + ((freqMax - freqMin) / 2)
    }

    companion object {

        fun fromJsonObject(json: JSONObject): Band {
            return Band(
                json.getInt("freqMin"),
                json.getInt("freqMax"),
                json.getInt("levelMin"),
                json.getInt("levelMax"),
                json.getInt("level")
            )
        }

        fun toJsonObject(band: Band): JSONObject {
            val json = JSONObject()
            json.put("freqMin", band.freqMin)
            json.put("freqMax", band.freqMax)
            json.put("levelMin", band.levelMin)
            json.put("levelMax", band.levelMax)
            json.put("level", band.level)
            return json
        }
    }


}
