/*
 * Models home screen events; its only case requests a snackbar, optionally with an action label
 * and expense id.
 */
package xyz.weldero.kakeibo.ui.expense.home

sealed interface HomeEvent {
    data class ShowSnackBar(
        val message: String,
        val actionLabel: String? = null,
        val expenseId: String? = null,
    ) : HomeEvent
}
