package xyz.weldero.kakeibo.domain.model

import java.time.LocalDate

import kotlinx.serialization.Serializable

/**
 * Serializable for kotlinx.serialization; description is the only nullable field.
 */
@Serializable
data class ExpenseUiDM(
    val id: String,
    val amount: Long,
    val categoryID: Int,
    val description: String?,
    val expenseDate: LocalDate,
    val createdAt: Long,
    val modifiedAt: Long
)
