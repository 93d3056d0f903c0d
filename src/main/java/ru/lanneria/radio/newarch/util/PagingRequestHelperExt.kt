/*
 * Turns PagingRequestHelper status reports into LiveData of NetworkState. Each report is checked
 * in order: a running request gives LOADING, otherwise an error gives an error state with the
 * first message, otherwise the state is LOADED. postValue lets the listener fire on any thread,
 * but values posted quickly one after another may merge.
 */
package ru.lanneria.radio.newarch.util

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.paging.PagingRequestHelper
import ru.lanneria.radio.newarch.repository.NetworkState

fun PagingRequestHelper.createStatusLiveData(): LiveData<NetworkState> {
    val liveData = MutableLiveData<NetworkState>()
    addListener { report ->
        when {
            // A running request wins over an error, so an earlier failure stays hidden while a
            // retry is in flight.
            report.hasRunning() -> liveData.postValue(NetworkState.LOADING)
            report.hasError() -> liveData.postValue(NetworkState.error(getErrorMessage(report)))
            else -> liveData.postValue(NetworkState.LOADED)
        }
    }
    return liveData
}

private fun getErrorMessage(report: PagingRequestHelper.StatusReport): String? {
    // Takes the first error message in RequestType order, or null if no failed request has one.
    return PagingRequestHelper.RequestType.values().mapNotNull {
        report.getErrorFor(it)?.message
    }.firstOrNull()
}
