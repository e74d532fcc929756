/*
 * Shows each non-null string from a flow in a dismissible snackbar, then clears the message stored
 * in SavedStateHandle under KEY; null values are skipped.
 */
package xyz.weldero.kakeibo.ui.navigation

import androidx.compose.material3.SnackbarHostState
import androidx.lifecycle.SavedStateHandle
import kotlinx.coroutines.flow.FlowCollector

internal class SnackBarMessageCollector(
    private val snackBarHostState: SnackbarHostState,
    private val savedStateHandle: SavedStateHandle
) : FlowCollector<String?> {

    override suspend fun emit(value: String?) {
        value?.let {
            snackBarHostState.showSnackbar(
                message = it,
                withDismissAction = true
            )
            // reset
            savedStateHandle[KEY] = null
        }
    }

    companion object {
        private const val KEY = "snack_bar_message"
    }
}
