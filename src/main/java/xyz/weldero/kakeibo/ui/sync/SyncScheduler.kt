package xyz.weldero.kakeibo.ui.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import xyz.weldero.kakeibo.worker.ExpenseSyncWorker

object SyncScheduler {

    /**
     * REPLACE: a burst of edits keeps replacing the pass still waiting to start, so it ends in one
     * pass; an edit made while a pass runs restarts it, since that pass may already have read its
     * pending rows. A restarted pass repeats only idempotent writes.
     */
    fun schedule(context: Context) {
        val request = OneTimeWorkRequestBuilder<ExpenseSyncWorker>()
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .build()
        WorkManager.getInstance(context)
            .enqueueUniqueWork(SYNC_WORK_NAME, ExistingWorkPolicy.REPLACE, request)
    }

    private const val SYNC_WORK_NAME = "expense_sync"
}
