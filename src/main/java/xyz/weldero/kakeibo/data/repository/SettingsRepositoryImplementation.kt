package xyz.weldero.kakeibo.data.repository

import android.content.Context
import androidx.room.withTransaction
import xyz.weldero.kakeibo.data.database.AppDatabase
import xyz.weldero.kakeibo.data.database.ExpenseDao
import xyz.weldero.kakeibo.data.database.ExpenseEntity
import xyz.weldero.kakeibo.data.preferences.UserPreferences
import xyz.weldero.kakeibo.domain.model.ExpenseSyncStatus
import xyz.weldero.kakeibo.ui.sync.SyncScheduler

class SettingsRepositoryImplementation(
    private val userPreferences: UserPreferences,
    private val expenseDao: ExpenseDao,
    private val context: Context,
    private val database: AppDatabase
) : SettingsRepository {

    override suspend fun importWithIgnore(expense: List<ExpenseEntity>): Int {
        // Every imported row is forced to PENDING, whatever status the file carried, so each is
        // marked for the sync scheduled below.
        val markedAsPending = expense.map {
            it.copy(syncState = ExpenseSyncStatus.PENDING.id)
        }
        val result = expenseDao.importWithIgnore(markedAsPending)
        // Sync is scheduled even when every row was ignored and the count is zero.
        SyncScheduler.schedule(context)
        // A row id of -1 means the row was not inserted
        return result.count { it != -1L }
    }

    override suspend fun importWithReplace(expense: List<ExpenseEntity>): Int {
        val markedAsPending = expense.map {
            it.copy(syncState = ExpenseSyncStatus.PENDING.id)
        }
        // All existing expenses are deleted before the insert, so the result counts only imported
        // rows. Both run in one transaction, so a failed insert leaves the old expenses in place.
        val result = database.withTransaction {
            expenseDao.deleteAllExpense()
            expenseDao.importWithReplace(markedAsPending)
        }
        SyncScheduler.schedule(context)
        return result.count { it != -1L }
    }

    override suspend fun getExpenseForExport(): List<ExpenseEntity> = expenseDao.getExpenseForExport()

    override suspend fun saveProfileImagePath(path: String) {
        userPreferences.saveProfileImagePath(path)
    }

    override suspend fun getProfileImagePath(): String? = userPreferences.getProfileImagePath()
}
