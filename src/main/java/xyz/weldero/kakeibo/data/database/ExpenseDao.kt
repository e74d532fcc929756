package xyz.weldero.kakeibo.data.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow
import xyz.weldero.kakeibo.domain.model.CategoryWiseExpense
import xyz.weldero.kakeibo.domain.model.ExpenseSyncStatus

/**
 * Sync states are bound as parameters whose defaults callers never pass. Queries for what the
 * user sees leave out soft-deleted (DELETED) rows; the sync members see every row.
 */
@Dao
interface ExpenseDao {

    /**
     * REPLACE, because the sync worker and the real-time listener may both add the same remote
     * row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertExpense(expense: ExpenseEntity)

    @Update
    suspend fun updateExpense(expense: ExpenseEntity)

    @Query("DELETE FROM expenses WHERE id = :id")
    suspend fun deleteExpenseById(id: String)

    @Query("DELETE FROM expenses")
    suspend fun deleteAllExpense()

    @Query("SELECT * FROM expenses WHERE id = :id")
    suspend fun getExpenseById(id: String): ExpenseEntity?

    @Query("SELECT * FROM expenses")
    suspend fun getAllExpensesSync(): List<ExpenseEntity>

    @Query("SELECT * FROM expenses WHERE syncState != :deletedState ORDER BY expenseDate, createdAt")
    suspend fun getExpenseForExport(
        deletedState: Int = ExpenseSyncStatus.DELETED.id,
    ): List<ExpenseEntity>

    @Query("UPDATE expenses SET syncState = :syncState WHERE id = :id")
    suspend fun updateSyncState(id: String, syncState: Int)

    /**
     * Changes only the row as it was read: one edited meanwhile has a newer modifiedAt and keeps
     * its state.
     */
    @Query("UPDATE expenses SET syncState = :syncState WHERE id = :id AND modifiedAt = :modifiedAt")
    suspend fun updateSyncStateIfUnchanged(id: String, modifiedAt: Long, syncState: Int)

    @Query("UPDATE expenses SET syncState = :state, modifiedAt = :timestamp WHERE id = :id")
    suspend fun updateSyncStateWithTimestamp(id: String, state: Int, timestamp: Long)

    /**
     * PENDING, EDITED and DELETED rows alike: the worker pushes deletions from this list too.
     */
    @Query("SELECT * FROM expenses WHERE syncState != :syncedState")
    suspend fun getPendingExpenses(
        syncedState: Int = ExpenseSyncStatus.SYNCED.id,
    ): List<ExpenseEntity>

    /**
     * A soft-deleted row leaves the list until undoDelete restores it.
     */
    @Query(
        "SELECT * FROM expenses WHERE syncState != :deletedState " +
            "ORDER BY expenseDate DESC, createdAt DESC"
    )
    fun getAllExpensesFlow(
        deletedState: Int = ExpenseSyncStatus.DELETED.id,
    ): Flow<List<ExpenseEntity>>

    /**
     * The latest row of each description, newest first.
     */
    @Query(
        "SELECT * FROM expenses AS e WHERE e.id = (SELECT id FROM expenses " +
            "WHERE description = e.description AND syncState != :deletedState " +
            "ORDER BY createdAt DESC LIMIT 1) " +
            "ORDER BY e.createdAt DESC LIMIT 5"
    )
    fun getLastFiveUniqueDescription(
        deletedState: Int = ExpenseSyncStatus.DELETED.id,
    ): Flow<List<ExpenseEntity>>

    /**
     * The latest row of each of the five most used descriptions.
     */
    @Query(
        "SELECT * FROM expenses AS e WHERE e.id = (SELECT id FROM expenses " +
            "WHERE description = e.description AND syncState != :deletedState " +
            "ORDER BY createdAt DESC LIMIT 1) " +
            "ORDER BY (SELECT COUNT(*) FROM expenses " +
            "WHERE description = e.description AND syncState != :deletedState) DESC, " +
            "e.createdAt DESC LIMIT 5"
    )
    fun getMostFiveDescription(
        deletedState: Int = ExpenseSyncStatus.DELETED.id,
    ): Flow<List<ExpenseEntity>>

    @Query("SELECT COUNT(*) FROM expenses WHERE expenseDate = :epochDay AND syncState != :deletedState")
    suspend fun getExpenseCountForDay(
        epochDay: Long,
        deletedState: Int = ExpenseSyncStatus.DELETED.id,
    ): Int

    /**
     * Both bounds are epoch days and both are included.
     */
    @Query(
        "SELECT categoryID, SUM(amount) AS totalExpensePerCategory FROM expenses " +
            "WHERE expenseDate BETWEEN :startEpoch AND :endEpoch AND syncState != :deletedState " +
            "GROUP BY categoryID ORDER BY totalExpensePerCategory DESC"
    )
    fun getCategoryWiseTotalExpenseForChart(
        startEpoch: Long,
        endEpoch: Long,
        deletedState: Int = ExpenseSyncStatus.DELETED.id,
    ): Flow<List<CategoryWiseExpense>>

    /**
     * Returns one row id per expense, -1 where an existing id kept its row.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun importWithIgnore(expenses: List<ExpenseEntity>): List<Long>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun importWithReplace(expenses: List<ExpenseEntity>): List<Long>
}
