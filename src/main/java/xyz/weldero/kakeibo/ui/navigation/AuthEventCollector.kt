/*
 * Turns each AuthEvent from a flow into a UI effect: a dismissible snackbar message, or a
 * SessionViewModel.login() call when the event asks for the expense screen.
 */
package xyz.weldero.kakeibo.ui.navigation

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector
import xyz.weldero.kakeibo.ui.auth.AuthEvent
import xyz.weldero.kakeibo.ui.session.SessionViewModel

internal class AuthEventCollector(
    private val snackBarHostState: SnackbarHostState,
    private val sessionViewModel: SessionViewModel
) : FlowCollector<AuthEvent> {
    override suspend fun emit(value: AuthEvent) {
        when (value) {
            is AuthEvent.ShowAuthSnackBar -> {
                // showSnackbar suspends until the snackbar is dismissed or times out, so the next
                // event waits.
                snackBarHostState.showSnackbar(
                    message = value.message,
                    withDismissAction = true
                )
            }

            is AuthEvent.NavigateToExpenseScreen -> sessionViewModel.login()
        }
    }
}
