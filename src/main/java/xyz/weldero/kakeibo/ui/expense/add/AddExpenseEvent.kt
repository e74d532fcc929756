/*
 * Sealed event type whose only case asks to navigate back, carrying a message.
 */
package xyz.weldero.kakeibo.ui.expense.add

sealed class AddExpenseEvent {
    data class NavigateBack(val message: String) : AddExpenseEvent()
}
