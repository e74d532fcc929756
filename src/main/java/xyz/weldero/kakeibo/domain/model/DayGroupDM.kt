/*
 * Serializable group of one day's expenses with a date label and total.
 */
package xyz.weldero.kakeibo.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class DayGroupDM(
    val date: String,
    val totalAmount: Long,
    val expenses: List<ExpenseUiDM>,
)
