/*
 * Shows each HomeEvent's message in a dismissible snackbar with the event's action label. When the
 * user taps that action, it asks HomeViewModel to undo the deletion of the expense the event
 * names.
 */
package xyz.weldero.kakeibo.ui.navigation

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import kotlinx.coroutines.flow.FlowCollector
import xyz.weldero.kakeibo.ui.expense.home.HomeEvent
import xyz.weldero.kakeibo.ui.expense.home.HomeViewModel

internal class HomeEventCollector(
    private val snackBarHostState: SnackbarHostState,
    private val viewModel: HomeViewModel
) : FlowCollector<HomeEvent> {
    override suspend fun emit(value: HomeEvent) {
        when (value) {
            is HomeEvent.ShowSnackBar -> {
                val result = snackBarHostState.showSnackbar(
                    message = value.message,
                    actionLabel = value.actionLabel,
                    withDismissAction = true
                )
                // Only an action tap restores the expense; a dismissal or timeout gives Dismissed,
                // and a null expenseId leaves nothing to undo.
                if (result == SnackbarResult.ActionPerformed) value.expenseId?.let {
                    viewModel.undoDelete(
                        id = it
                    )
                }
            }
        }
    }
}
