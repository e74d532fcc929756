/*
 * Posts a daily notification that opens the add screen. It fires only when reminders are enabled,
 * no expense exists for today, and notifications are permitted. Its dependencies come from Koin on
 * first use, and it builds the channel, the intent and the notification anew on each run.
 */
package xyz.weldero.kakeibo.worker

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.flow.first
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import xyz.weldero.kakeibo.MainActivity
import xyz.weldero.kakeibo.R
import xyz.weldero.kakeibo.data.preferences.UserPreferences
import xyz.weldero.kakeibo.data.repository.ExpenseRepository

/**
 * The daily run of ReminderScheduler: reminds the user to add an expense when reminders are on
 * and none is recorded today.
 */
class ReminderWorker(context: Context, workerParams: WorkerParameters) :
    CoroutineWorker(context, workerParams), KoinComponent {

    private val userPreferences: UserPreferences by inject()
    private val expenseRepository: ExpenseRepository by inject()

    override suspend fun doWork(): Result {
        // The conditions are checked in order and stop at the first false one. The preference flow
        // gives its current value through first(), and the repository is queried only when
        // reminders are on.
        if (userPreferences.isNotificationEnabled().first() &&
            !expenseRepository.hasExpenseToday() &&
            hasNotificationPermission(applicationContext)
        ) {
            showReminder()
        }
        // The run succeeds even when nothing is shown, so the periodic work is not retried within
        // the day.
        return Result.success()
    }

    private fun showReminder() {
        val notificationManager = NotificationManagerCompat.from(applicationContext)
        // The channel is created on every run, because the notification below must name a channel
        // that exists.
        notificationManager.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName("Daily reminder")
                .build()
        )

        // The deep link the nav graph declares for the add screen.
        val intent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("myapp://add_expense"),
            applicationContext,
            MainActivity::class.java
        ).apply {
            // NEW_TASK together with CLEAR_TASK starts MainActivity in a fresh task, so the deep
            // link is handled from a clean back stack.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        // FLAG_IMMUTABLE keeps the intent from being changed by whoever fires it. It is required
        // from API 31.
        val pendingIntent = PendingIntent.getActivity(
            applicationContext,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("No expenses today")
            .setContentText("Tap to add today's expenses.")
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()
        // The id is fixed, so a reminder that was not dismissed is replaced rather than stacked.
        notificationManager.notify(NOTIFICATION_ID, notification)
    }

    private companion object {
        const val CHANNEL_ID = "daily_reminder"
        const val NOTIFICATION_ID = 1
    }
}
