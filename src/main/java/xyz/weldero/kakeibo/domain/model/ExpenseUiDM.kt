package xyz.weldero.kakeibo.domain.model

import java.time.LocalDate

import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

/**
 * Serializable for kotlinx.serialization; description is the only nullable field. LocalDate has no
 * built-in serializer, so the date takes the one the serializers module provides.
 */
@Serializable
data class ExpenseUiDM(
    val id: String,
    val amount: Long,
    val categoryID: Int,
    val description: String?,
    @Contextual val expenseDate: LocalDate,
    val createdAt: Long,
    val modifiedAt: Long
)
