/*
 * Holds one category's summed spending, as a Double rather than Long.
 */
package xyz.weldero.kakeibo.domain.model

data class CategoryWiseExpense(
    val categoryID: Int,
    val totalExpensePerCategory: Double,
)
