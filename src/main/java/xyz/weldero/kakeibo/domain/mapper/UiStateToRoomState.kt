/*
 * Converts a UI expense back into a Room entity for saving, so the LocalDate in the UI model is
 * stored as an epoch-day number.
 */
package xyz.weldero.kakeibo.domain.mapper

import xyz.weldero.kakeibo.data.database.ExpenseEntity
import xyz.weldero.kakeibo.domain.model.ExpenseSyncStatus
import xyz.weldero.kakeibo.domain.model.ExpenseUiDM

/**
 * Reverses toExpenseUiDM through toEpochDay; every entity built here is PENDING.
 */
fun ExpenseUiDM.toExpenseEntity(): ExpenseEntity {
    // Because toExpenseUiDM drops syncState, the earlier state cannot be carried back, so even a
    // SYNCED row comes back here as unsynced.
    return ExpenseEntity(
        id = this.id,
        amount = this.amount,
        categoryID = this.categoryID,
        description = this.description,
        expenseDate = this.expenseDate.toEpochDay(),
        createdAt = this.createdAt,
        modifiedAt = this.modifiedAt,
        syncState = ExpenseSyncStatus.PENDING.id,
    )
}
