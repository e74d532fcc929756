/*
 * Declares persistence of the profile image path and bulk import and export of expenses; both
 * import variants take a list and return an Int.
 */
package xyz.weldero.kakeibo.data.repository

import xyz.weldero.kakeibo.data.database.ExpenseEntity

interface SettingsRepository {
    suspend fun saveProfileImagePath(path: String)
    suspend fun getProfileImagePath(): String?
    suspend fun importWithIgnore(expense: List<ExpenseEntity>): Int
    suspend fun importWithReplace(expense: List<ExpenseEntity>): Int
    suspend fun getExpenseForExport(): List<ExpenseEntity>
}
