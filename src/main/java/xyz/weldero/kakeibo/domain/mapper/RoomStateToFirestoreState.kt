/*
 * Copies a Room expense entity into the Firestore model field by field, leaving out syncState and
 * keeping expenseDate as a raw epoch-day number.
 */
package xyz.weldero.kakeibo.domain.mapper

import xyz.weldero.kakeibo.data.database.ExpenseEntity
import xyz.weldero.kakeibo.domain.model.ExpenseFirestoreDM

fun ExpenseEntity.toFirestore() =
    ExpenseFirestoreDM(
        id = this.id,
        amount = this.amount,
        categoryID = this.categoryID,
        description = this.description,
        expenseDate = this.expenseDate,
        createdAt = this.createdAt,
        modifiedAt = this.modifiedAt,
    )
