package xyz.weldero.kakeibo.ui.expense.edit

import java.time.LocalDate
import xyz.weldero.kakeibo.domain.expense.ExpenseCategory
import xyz.weldero.kakeibo.ui.expense.components.CalculatorState

/**
 * Data class representing the UI state for editing an expense.
 *
 * This state holds the current expense data being edited, loading status, and any relevant
 * UI-specific states like error messages or calculator state.
 *
 * @property id The unique identifier of the expense being edited.
 * @property date The date of the expense.
 * @property description The description of the expense.
 * @property amount The expense amount.
 * @property category The category of the expense.
 * @property createdAt The timestamp when the expense was originally created.
 * @property modifiedAt The timestamp when the expense was last modified.
 * @property dateError An error message for the date field.
 * @property descriptionError An error message for the description field.
 * @property amountError An error message for the amount field.
 * @property categoryError An error message for the category field.
 * @property calculatorState The state of the amount calculator.
 * @property showSheet Whether to show the sheet.
 * @property isLoading `true` when the expense data is being loaded.
 * @property isSaving `true` when the operation to save changes is in progress.
 * @property hasChanges `true` if the current form data differs from the original expense data.
 */
data class EditExpenseUiState(
    val id: String = "",
    val date: LocalDate = LocalDate.now(),
    val description: String = "",
    val amount: Long = 0,
    val category: ExpenseCategory = ExpenseCategory.MISCELLANEOUS,
    val createdAt: Long = System.currentTimeMillis(),
    val modifiedAt: Long = System.currentTimeMillis(),
    // Error states
    val dateError: String? = null,
    val descriptionError: String? = null,
    val amountError: String? = null,
    val categoryError: String? = null,
    // Calculator state
    val calculatorState: CalculatorState = CalculatorState(),
    val showSheet: Boolean = false,
    // UI flow states
    val isLoading: Boolean = false,
    val isSaving: Boolean = false,
    val hasChanges: Boolean = false
)
