package xyz.weldero.kakeibo.worker

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import xyz.weldero.kakeibo.data.firestore.FirestoreService
import xyz.weldero.kakeibo.data.repository.ExpenseRepository
import xyz.weldero.kakeibo.domain.model.ExpenseSyncStatus

/**
 * Applies each remote list as ExpenseSyncWorker's pull does, through the repository members that
 * schedule no upload.
 */
class RealtimeSyncManager(
    private val expenseRepository: ExpenseRepository,
    private val firestoreService: FirestoreService,
) {

    /**
     * Listens for as long as the scope lives.
     */
    fun startSync(scope: CoroutineScope) {
        scope.launch {
            firestoreService.getExpensesFlow().collect { remoteExpenses ->
                val remoteIds = remoteExpenses.map { it.id }.toSet()
                val localExpenses = expenseRepository.getAllExpensesSyncForRealtime()

                for (remote in remoteExpenses) {
                    val local = localExpenses.find { it.id == remote.id }
                    if (local == null) {
                        expenseRepository.addExpenseFromRemote(remote)
                    } else if (remote.modifiedAt > local.modifiedAt) {
                        expenseRepository.updateExpenseFromRemote(remote)
                    }
                }

                // Rows in any other state are kept for the worker to upload.
                for (local in localExpenses) {
                    if (local.id !in remoteIds &&
                        (local.syncState == ExpenseSyncStatus.SYNCED.id ||
                            local.syncState == ExpenseSyncStatus.DELETED.id)
                    ) {
                        expenseRepository.deleteLocalOnly(local.id)
                    }
                }
            }
        }
    }
}
