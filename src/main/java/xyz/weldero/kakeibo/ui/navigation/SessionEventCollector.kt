/*
 * Consumes session events; LogoutDueToNewSession is matched but runs no action, so such events are
 * taken without effect.
 */
package xyz.weldero.kakeibo.ui.navigation

import kotlinx.coroutines.flow.FlowCollector
import xyz.weldero.kakeibo.ui.session.SessionEvent

internal object SessionEventCollector : FlowCollector<SessionEvent> {
    override suspend fun emit(value: SessionEvent) {
        when (value) {
            is SessionEvent.LogoutDueToNewSession -> {}
        }
    }
}
