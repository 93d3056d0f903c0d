/*
 * Defines the dependency contract and keeps one process-wide locator, created lazily under a lock
 * so that concurrent first calls all get the same DefaultServiceLocator.
 */
package ru.lanneria.radio.newarch

import android.app.Application
import android.content.Context
import androidx.annotation.VisibleForTesting
import ru.lanneria.radio.network.apiclient.RadioAPIClient
import ru.lanneria.radio.newarch.repository.LikedTracksRepository
import java.util.concurrent.Executor

interface ServiceLocator {
    companion object {
        private val LOCK = Any()
        private var instance: ServiceLocator? = null
        fun instance(context: Context): ServiceLocator {
            synchronized(LOCK) {
                if (instance == null) {
                    instance = DefaultServiceLocator(
                        app = context.applicationContext as Application,
                        useInMemoryDb = false)
                }
                return instance!!
            }
        }

        @VisibleForTesting
        fun swap(locator: ServiceLocator) {
            instance = locator
        }
    }
    fun getRepository(): LikedTracksRepository
    fun getDiskIOExecutor(): Executor
    fun getNetworkExecutor(): Executor
    fun getRadioAPIClient(): RadioAPIClient
}
