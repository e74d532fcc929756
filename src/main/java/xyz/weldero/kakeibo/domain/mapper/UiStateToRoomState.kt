package xyz.weldero.kakeibo.domain.mapper

import xyz.weldero.kakeibo.data.database.ExpenseEntity
import xyz.weldero.kakeibo.domain.model.ExpenseUiDM

/**
 * Reverses toExpenseUiDM through toEpochDay; the trailing positional 1 is the same for every
 * entity built here.
 */
fun ExpenseUiDM.toExpenseEntity(): ExpenseEntity {
    return ExpenseEntity(
        id = this.id,
        amount = this.amount,
        categoryID = this.categoryID,
        description = this.description,
        expenseDate = this.expenseDate.toEpochDay(),
        createdAt = this.createdAt,
        modifiedAt = this.modifiedAt,
        1,
    )
}
