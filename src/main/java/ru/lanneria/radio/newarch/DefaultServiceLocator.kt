/*
 * Holds the shared dependencies of the liked-tracks layer and hands them out through the
 * ServiceLocator methods. The executors exist from construction, while the database and API client
 * are built on first access.
 */
package ru.lanneria.radio.newarch

import android.app.Application
import ru.lanneria.radio.RadioApplication
import ru.lanneria.radio.network.apiclient.RadioAPIClient
import ru.lanneria.radio.newarch.repository.LikedTracksRepository
import java.util.concurrent.Executor
import java.util.concurrent.Executors

open class DefaultServiceLocator(val app: Application, val useInMemoryDb: Boolean) : ServiceLocator {

    /**
     * One thread, so disk tasks run one at a time in submission order.
     */
    private val DISK_IO = Executors.newSingleThreadExecutor()
    private val NETWORK_IO = Executors.newFixedThreadPool(5)

    private val db: RadioDb by lazy {
        RadioDb.create(app, useInMemoryDb)
    }

    private val api: RadioAPIClient by lazy {
        RadioApplication.radioAPIClient
    }

    override fun getDiskIOExecutor(): Executor {
        return DISK_IO
    }

    override fun getNetworkExecutor(): Executor {
        return NETWORK_IO
    }

    override fun getRadioAPIClient(): RadioAPIClient {
        return api
    }

    override fun getRepository(): LikedTracksRepository {
        // Builds a new repository on every call, but each one shares the same database and disk
        // executor.
        return LikedTracksRepository(db, getRadioAPIClient(), getDiskIOExecutor())
    }
}
