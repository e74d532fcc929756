/*
 * Defines the expense data contract: user-side writes, sync-state bookkeeping, Flow queries for
 * observing lists, and FromRemote or LocalOnly variants for applying remote changes.
 */
package xyz.weldero.kakeibo.data.repository

import kotlinx.coroutines.flow.Flow
import xyz.weldero.kakeibo.data.database.ExpenseEntity

interface ExpenseRepository {
    suspend fun addExpense(expense: ExpenseEntity)
    suspend fun updateExpense(expense: ExpenseEntity)
    suspend fun updateSyncState(id: String, syncState: Int)
    suspend fun getPendingExpenses(): List<ExpenseEntity>
    /**
     * In the implementation this marks the row DELETED instead of removing it; deleteLocalOnly is
     * the method that actually drops the row.
     */
    suspend fun deleteExpense(id: String)
    suspend fun undoDelete(id: String)
    suspend fun getExpenseById(id: String): ExpenseEntity?
    fun getExpensesFlow(): Flow<List<ExpenseEntity>>
    fun getLastFiveExpense(): Flow<List<ExpenseEntity>>
    fun getMostFiveDescription(): Flow<List<ExpenseEntity>>
    suspend fun getAllExpensesSyncForRealtime(): List<ExpenseEntity>
    suspend fun addExpenseFromRemote(expense: ExpenseEntity)
    suspend fun updateExpenseFromRemote(expense: ExpenseEntity)
    suspend fun deleteLocalOnly(id: String)
    suspend fun hasExpenseToday(): Boolean
}
