/*
 * Maps sync states to stored integer ids; fromId returns SYNCED for any unknown id, such as 7.
 */
package xyz.weldero.kakeibo.domain.model

enum class ExpenseSyncStatus(
    val id: Int,
) {
    SYNCED(0),
    PENDING(1),
    EDITED(2),
    DELETED(3),
    ;

    companion object {
        fun fromId(id: Int): ExpenseSyncStatus = entries.firstOrNull { it.id == id } ?: SYNCED
    }
}
