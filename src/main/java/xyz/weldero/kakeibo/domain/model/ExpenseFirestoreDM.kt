/*
 * Firestore expense shape; because every field has a default, a no-argument constructor exists for
 * deserialization.
 */
package xyz.weldero.kakeibo.domain.model

data class ExpenseFirestoreDM(
    val id: String = "",
    val amount: Long = 0L,
    val categoryID: Int = 0,
    val description: String? = null,
    val expenseDate: Long = 0L,
    val createdAt: Long = 0L,
    val modifiedAt: Long = 0L,
)
