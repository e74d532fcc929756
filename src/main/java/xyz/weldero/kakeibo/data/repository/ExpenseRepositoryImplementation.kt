/*
 * Implements ExpenseRepository on top of ExpenseDao and calls SyncScheduler.schedule after each
 * user-side write: add, update, delete and undo. Deletion is soft: the row stays, marked DELETED
 * with a fresh timestamp, and undo sets it back to PENDING. The FromRemote and LocalOnly methods
 * write through the same DAO but never schedule a sync.
 */
package xyz.weldero.kakeibo.data.repository

import android.content.Context
import java.time.LocalDate
import kotlinx.coroutines.flow.Flow
import xyz.weldero.kakeibo.data.database.ExpenseDao
import xyz.weldero.kakeibo.data.database.ExpenseEntity
import xyz.weldero.kakeibo.domain.model.ExpenseSyncStatus
import xyz.weldero.kakeibo.ui.sync.SyncScheduler

class ExpenseRepositoryImplementation(
    private val expenseDao: ExpenseDao,
    private val context: Context,
) : ExpenseRepository {

    /**
     * Scheduling happens only after the insert returns, so any sync it starts can already find the
     * row.
     */
    override suspend fun addExpense(expense: ExpenseEntity) {
        expenseDao.insertExpense(expense)
        SyncScheduler.schedule(context)
    }

    override suspend fun updateExpense(expense: ExpenseEntity) {
        expenseDao.updateExpense(expense)
        SyncScheduler.schedule(context)
    }

    override suspend fun updateSyncState(id: String, syncState: Int) {
        expenseDao.updateSyncState(id, syncState)
    }

    override suspend fun getPendingExpenses(): List<ExpenseEntity> {
        return expenseDao.getPendingExpenses()
    }

    /**
     * Keeping the row lets undoDelete restore it, and the scheduled sync can carry the deletion.
     */
    override suspend fun deleteExpense(id: String) {
        expenseDao.updateSyncStateWithTimestamp(
            id = id,
            state = ExpenseSyncStatus.DELETED.id,
            timestamp = System.currentTimeMillis(),
        )
        SyncScheduler.schedule(context)
    }

    /**
     * The row always goes back to PENDING, whatever its state was before the delete.
     */
    override suspend fun undoDelete(id: String) {
        expenseDao.updateSyncStateWithTimestamp(
            id = id,
            state = ExpenseSyncStatus.PENDING.id,
            timestamp = System.currentTimeMillis(),
        )
        SyncScheduler.schedule(context)
    }

    override suspend fun getExpenseById(id: String): ExpenseEntity? {
        return expenseDao.getExpenseById(id)
    }

    override fun getExpensesFlow(): Flow<List<ExpenseEntity>> {
        return expenseDao.getAllExpensesFlow()
    }

    override fun getLastFiveExpense(): Flow<List<ExpenseEntity>> {
        return expenseDao.getLastFiveUniqueDescription()
    }

    override fun getMostFiveDescription(): Flow<List<ExpenseEntity>> {
        return expenseDao.getMostFiveDescription()
    }

    // === Real-time sync ===

    override suspend fun getAllExpensesSyncForRealtime(): List<ExpenseEntity> {
        return expenseDao.getAllExpensesSync()
    }

    /**
     * This is the same insert as addExpense, but without scheduling a sync.
     */
    override suspend fun addExpenseFromRemote(expense: ExpenseEntity) {
        expenseDao.insertExpense(expense)
    }

    override suspend fun updateExpenseFromRemote(expense: ExpenseEntity) {
        expenseDao.updateExpense(expense)
    }

    /**
     * This removes the row outright, unlike deleteExpense.
     */
    override suspend fun deleteLocalOnly(id: String) {
        expenseDao.deleteExpenseById(id)
    }

    override suspend fun hasExpenseToday(): Boolean {
        // LocalDate.now() uses the device's default time zone, so near midnight which day counts
        // as today depends on that zone.
        val today = LocalDate.now().toEpochDay()
        return expenseDao.getExpenseCountForDay(today) > 0
    }
}
