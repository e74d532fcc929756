package xyz.weldero.kakeibo.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await
import org.koin.core.context.GlobalContext
import xyz.weldero.kakeibo.data.database.AppDatabase
import xyz.weldero.kakeibo.data.database.ExpenseEntity
import xyz.weldero.kakeibo.domain.model.ExpenseSyncStatus

/**
 * Two-way sync of expenses between the local database and the signed-in user's Firestore
 * collection. The pull runs before the push.
 */
class ExpenseSyncWorker(context: Context, workerParams: WorkerParameters) : CoroutineWorker(context, workerParams) {

    override suspend fun doWork(): Result {
        return try {
            // The app's one database, so the screens' flows see what this pass writes.
            val db = GlobalContext.get().get<AppDatabase>()
            
            val expenseDao = db.expenseDao()
            val firestore = FirebaseFirestore.getInstance()
            val auth = FirebaseAuth.getInstance()
            
            val userId = auth.currentUser?.uid
            // With no signed-in user nothing is synced, yet the work still reports success.
            if (userId != null) {
                // 1. SYNC FROM CLOUD TO LOCAL
                val remoteDocs = firestore.collection("users").document(userId)
                    .collection("expenses").get().await()
                val remoteExpenses = remoteDocs.toObjects(ExpenseEntity::class.java)
                val remoteMap = remoteExpenses.associateBy { it.id }
                
                val localExpenses = expenseDao.getAllExpensesSync()
                
                for (remote in remoteExpenses) {
                    val local = localExpenses.find { it.id == remote.id }
                    if (local == null) {
                        expenseDao.insertExpense(remote)
                    } else if (remote.modifiedAt > local.modifiedAt) {
                        expenseDao.updateExpense(remote)
                    }
                }

                // Cleanup local expenses that are no longer in remote
                for (local in localExpenses) {
                    // Rows missing remotely in any other state are kept, so the push step below
                    // can upload them.
                    if (!remoteMap.containsKey(local.id)) {
                        if (local.syncState == ExpenseSyncStatus.SYNCED.id) {
                            // It was synced before, meaning it was deleted remotely
                            expenseDao.deleteExpenseById(local.id)
                        } else if (local.syncState == ExpenseSyncStatus.DELETED.id) {
                            // It was pending deletion and is already gone remotely
                            expenseDao.deleteExpenseById(local.id)
                        }
                    }
                }

                // 2. SYNC FROM LOCAL TO CLOUD
                val pendingExpenses = expenseDao.getPendingExpenses()
                for (expense in pendingExpenses) {
                    val docRef = firestore.collection("users").document(userId)
                        .collection("expenses").document(expense.id)
                        
                    if (expense.syncState == ExpenseSyncStatus.DELETED.id) {
                        // Wait 10 seconds before actually deleting from cloud
                        val timeSinceDeletion = System.currentTimeMillis() - expense.modifiedAt
                        // Example: a row marked deleted 4 s ago is only written as DELETED now. A
                        // run after 10 s removes it from the cloud and locally.
                        if (timeSinceDeletion > DELETE_DELAY_MS) {
                            docRef.delete().await()
                            // Only delete from local after successful cloud deletion
                            expenseDao.deleteExpenseById(expense.id)
                        } else {
                            // Push the deleted state to the cloud so other devices get the update,
                            // but keep it in local DB till the 10 seconds are up.
                            docRef.set(expense).await()
                        }
                    } else {
                        // NEW or MODIFIED
                        val syncedExpense = expense.copy(syncState = ExpenseSyncStatus.SYNCED.id)
                        docRef.set(syncedExpense).await()
                        // This runs only after the cloud write succeeds. If that write throws, the
                        // row stays pending and is pushed on the next run; so does a row edited
                        // since it was read here.
                        expenseDao.updateSyncStateIfUnchanged(expense.id, expense.modifiedAt, ExpenseSyncStatus.SYNCED.id)
                    }
                }
            }
            
            Result.success()
        } catch (e: Exception) {
            // Any failure, including a failed await, asks WorkManager to rerun the whole pass
            // later. Local changes made before the failure stay in place.
            Result.retry()
        }
    }

    companion object {
        private const val DELETE_DELAY_MS = 10_000L // 10 seconds
    }
}
