/*
 * Pairs an optional name with a list of integer band values.
 */
package com.synonex.equalizer.data

data class Preset (val name : String?, val bands : ArrayList<Int> = arrayListOf())
