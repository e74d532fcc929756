/*
 * Device record whose defaults describe an active device at session version 1, timestamped when
 * constructed.
 */
package xyz.weldero.kakeibo.domain.model

data class DeviceDM(
    val id: String = "",
    val name: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    val lastSeen: Long = System.currentTimeMillis(),
    val active: Boolean = true,
    val sessionVersion: Long = 1,
)
