package com.telrotro.app

import android.app.Application
import com.telrotro.app.repository.repositoryModule
import org.koin.core.context.startKoin

/**
 * The application: starts Koin with the repositories.
 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        startKoin { modules(repositoryModule) }
    }
}
