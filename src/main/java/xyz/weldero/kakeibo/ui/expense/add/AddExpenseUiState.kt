/*
 * Holds one immutable snapshot of the add-expense form: entered values, a nullable error text per
 * field, the expense list, calculator and sheet state, mode, and saving and loading flags.
 */
package xyz.weldero.kakeibo.ui.expense.add

import java.time.LocalDate

import xyz.weldero.kakeibo.domain.expense.ExpenseCategory
import xyz.weldero.kakeibo.domain.model.ExpenseUiDM
import xyz.weldero.kakeibo.ui.expense.components.CalculatorState
import xyz.weldero.kakeibo.ui.expense.components.ExpenseMode

/**
 * Every property has a default, so AddExpenseUiState() is a blank form; the date default
 * LocalDate.now() is evaluated on each construction, not once.
 */
data class AddExpenseUiState(
    val date: LocalDate = LocalDate.now(),
    val description: String = "",
    val amount: Long = 0L,
    val category: ExpenseCategory = ExpenseCategory.MISCELLANEOUS,
    val expenses: List<ExpenseUiDM> = emptyList(),
    val dateError: String? = null,
    val descriptionError: String? = null,
    val amountError: String? = null,
    val categoryError: String? = null,
    val calculatorState: CalculatorState = CalculatorState(),
    val showSheet: Boolean = false,
    val expenseMode: ExpenseMode = ExpenseMode.ADD,
    val isSaving: Boolean = false,
    val isLoading: Boolean = false
)
