package xyz.weldero.kakeibo

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import xyz.weldero.kakeibo.data.firestore.FirestoreService
import xyz.weldero.kakeibo.data.preferences.UserPreferences
import xyz.weldero.kakeibo.ui.navigation.RootNavigation
import xyz.weldero.kakeibo.ui.session.SessionState
import xyz.weldero.kakeibo.ui.session.SessionViewModel
import xyz.weldero.kakeibo.ui.sync.SyncScheduler
import xyz.weldero.kakeibo.ui.theme.KakeiboTheme
import xyz.weldero.kakeibo.worker.RealtimeSyncManager
import xyz.weldero.kakeibo.worker.ReminderScheduler
import xyz.weldero.kakeibo.worker.hasNotificationPermission

class MainActivity : ComponentActivity() {
    private val sessionViewModel: SessionViewModel by viewModel()
    private val realtimeSyncManager: RealtimeSyncManager by inject()
    private val userPreferences: UserPreferences by inject()
    private val firestoreService: FirestoreService by inject()
    val scheduler: ReminderScheduler by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        val splashScreen = installSplashScreen() // must be called before super.onCreate
        super.onCreate(savedInstanceState)

        // Schedule the daily reminder only when notification permission is granted;
        // otherwise switch the notification preference off.
        if (hasNotificationPermission(applicationContext)) {
            scheduler.scheduleDailyReminder()
        } else {
            lifecycleScope.launch {
                userPreferences.setNotificationEnabled(false)
            }
        }

        SyncScheduler.schedule(applicationContext)

        // Sync is bound to lifecycleScope and stops when this activity is destroyed.
        realtimeSyncManager.startSync(lifecycleScope)

        lifecycleScope.launch {
            // Reads only the first emitted device id; a null or empty id skips the last-seen
            // update. A device whose document is gone fails the update; its watch logs it out.
            userPreferences.getCurrentDeviceId().first()?.takeIf { it.isNotEmpty() }?.let { deviceId ->
                runCatching { firestoreService.updateDeviceLastSeen(deviceId) }
            }

            // Cleanup waits for the device update, so this device's fresh lastSeen keeps it.
            firestoreService.deleteOldDevices()
        }

        // Keeps the splash visible while the session state is still Loading, so navigation is
        // never drawn before the session is known.
        splashScreen.setKeepOnScreenCondition {
            sessionViewModel.sessionState.value is SessionState.Loading
        }

        setContent {
            KakeiboTheme {
                RootNavigation(sessionViewModel = sessionViewModel)
            }
        }
    }
}
