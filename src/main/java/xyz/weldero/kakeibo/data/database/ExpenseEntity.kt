package xyz.weldero.kakeibo.data.database

import androidx.room.Entity
import androidx.room.PrimaryKey
import xyz.weldero.kakeibo.domain.model.ExpenseSyncStatus

/**
 * Every parameter has a default, which gives the no-argument constructor Firestore needs to
 * deserialize documents. A document without a sync state came from the cloud, so it counts as
 * SYNCED.
 */
@Entity(tableName = "expenses")
data class ExpenseEntity(
    @PrimaryKey val id: String = "",
    val amount: Long = 0L,
    val categoryID: Int = 0,
    val description: String? = null,
    val expenseDate: Long = 0L,
    val createdAt: Long = 0L,
    val modifiedAt: Long = 0L,
    val syncState: Int = ExpenseSyncStatus.SYNCED.id,
)
