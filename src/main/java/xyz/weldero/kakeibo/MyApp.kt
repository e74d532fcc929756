package xyz.weldero.kakeibo

import android.app.Application
import androidx.work.Configuration
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import xyz.weldero.kakeibo.di.appModule

class MyApp : Application(), Configuration.Provider {

    /** WorkManager starts on demand from here, since no library manifest is merged into this build. */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()

        // Started before any activity, so MainActivity's injected dependencies can resolve.
        startKoin {
            androidContext(this@MyApp)
            modules(appModule)
        }
    }
}
