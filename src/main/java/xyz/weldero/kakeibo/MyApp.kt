package xyz.weldero.kakeibo

import android.app.Application
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import xyz.weldero.kakeibo.di.appModule

class MyApp : Application() {

    override fun onCreate() {
        super.onCreate()

        // Started before any activity, so MainActivity's injected dependencies can resolve.
        startKoin {
            androidContext(this@MyApp)
            modules(appModule)
        }
    }
}
