package xyz.weldero.kakeibo.ui.expense.edit

/**
 * Sealed class representing one-time events of the expense edit screen.
 */
sealed class EditExpenseEvent {
    /**
     * Requests navigation back to the previous screen.
     * @property message The message to show to the user.
     */
    data class NavigateBack(val message: String) : EditExpenseEvent()
}
