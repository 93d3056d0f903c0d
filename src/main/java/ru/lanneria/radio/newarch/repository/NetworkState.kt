/*
 * Load state with an optional error message; LOADED and LOADING are shared, and failures come from
 * error.
 */
package ru.lanneria.radio.newarch.repository

data class NetworkState private constructor(
    val status: Status,
    val msg: String? = null
) {
    companion object {
        val LOADED = NetworkState(Status.SUCCESS)
        val LOADING = NetworkState(Status.RUNNING)
        fun error(msg: String?) = NetworkState(Status.FAILED, msg)
    }
}
