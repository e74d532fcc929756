/*
 * Builds the UI model from a Room expense entity by turning the stored epoch-day count into a
 * LocalDate, for example 0 becomes 1970-01-01.
 */
package xyz.weldero.kakeibo.domain.mapper

import java.time.LocalDate

import xyz.weldero.kakeibo.data.database.ExpenseEntity
import xyz.weldero.kakeibo.domain.model.ExpenseUiDM

fun ExpenseEntity.toExpenseUiDM(): ExpenseUiDM {
    return ExpenseUiDM(
        id = id,
        amount = amount,
        categoryID = categoryID,
        description = description,
        expenseDate = LocalDate.ofEpochDay(expenseDate),
        createdAt = createdAt,
        modifiedAt = modifiedAt,
    )
}
