/*
 * Keeps the edit form for one stored expense and writes changes back through the repository.
 * loadExpenseById fills the form and keeps a snapshot of the stored expense. Each change handler
 * copies the state and recomputes hasChanges against that snapshot. onUpdateClick validates the
 * form, builds an entity, stores it and, only on success, sends a one-time NavigateBack event.
 * Screen state lives in a StateFlow; one-time events go through a SharedFlow, so a load should
 * come first for hasChanges to mean anything.
 */
package xyz.weldero.kakeibo.ui.expense.edit

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.math.BigDecimal
import java.time.LocalDate
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import xyz.weldero.kakeibo.data.database.ExpenseEntity
import xyz.weldero.kakeibo.data.repository.ExpenseRepository
import xyz.weldero.kakeibo.domain.expense.ExpenseCategory
import xyz.weldero.kakeibo.domain.mapper.toExpenseUiDM
import xyz.weldero.kakeibo.domain.model.ExpenseSyncStatus
import xyz.weldero.kakeibo.domain.model.ExpenseUiDM
import xyz.weldero.kakeibo.ui.expense.components.CalculatorState
import xyz.weldero.kakeibo.ui.expense.components.formatResult
import xyz.weldero.kakeibo.ui.util.skeleton.DateUtils

class EditExpenseViewModel(
    private val repository: ExpenseRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(EditExpenseUiState())
    val uiState: StateFlow<EditExpenseUiState> = _uiState.asStateFlow()

    /**
     * With no replay and no buffer, an event emitted while nobody collects is dropped rather than
     * kept for a later collector.
     */
    private val _uiEvent = MutableSharedFlow<EditExpenseEvent>()
    val uiEvent: SharedFlow<EditExpenseEvent> = _uiEvent.asSharedFlow()

    /**
     * Stays null until a load finds the expense; while null, computeHasChanges always returns
     * false.
     */
    private var originalExpense: ExpenseUiDM? = null

    fun loadExpenseById(id: String) {
        viewModelScope.launch {

            _uiState.update { it.copy(isLoading = true) }

            // When no expense has this id, the coroutine stops here and the form keeps its
            // previous fields.
            val expenseEntity = repository.getExpenseById(id) ?: return@launch
            originalExpense = expenseEntity.toExpenseUiDM()

            // The calculator starts with the stored amount as both expression and result, so it
            // opens showing the saved value; hasChanges is left at its current value.
            _uiState.update { current ->
                current.copy(
                    id = expenseEntity.id,
                    amount = expenseEntity.amount,
                    category = ExpenseCategory.fromId(expenseEntity.categoryID),
                    date = DateUtils.epochDayToLocalDate(expenseEntity.expenseDate),
                    description = expenseEntity.description ?: "",
                    createdAt = expenseEntity.createdAt,
                    modifiedAt = expenseEntity.modifiedAt,
                    calculatorState = CalculatorState(
                        expression = formatResult(expenseEntity.amount.toDouble()), result = expenseEntity.amount.toBigDecimal()
                    ),
                    isLoading = false
                )
            }
        }

    }

    fun onDateChange(date: LocalDate) {
        _uiState.update {
            // The change check runs on the new copy, so it sees the new date rather than the old
            // one.
            it.copy(date = date, dateError = null).run {
                copy(hasChanges = computeHasChanges(this))
            }
        }
    }

    fun onDescriptionChange(value: String) {
        _uiState.update {
            it.copy(description = value, descriptionError = null).run {
                copy(hasChanges = computeHasChanges(this))
            }
        }
    }

    fun onCalculatorStateChange(newState: CalculatorState) {
        // Only the calculator display changes here; amount, one of the compared fields, is set by
        // onCalculatorResult.
        updateStateAndCheckChanges { current ->
            current.copy(calculatorState = newState)
        }
    }

    fun onCalculatorResult(amount: BigDecimal) {
        // BigDecimal.toLong drops any fraction, so a result of 12.75 is stored as 12.
        updateStateAndCheckChanges { current ->
            current.copy(amount = amount.toLong(), amountError = null)  // update actual amount source
        }
    }



    fun onCategoryPickerClick() {
        _uiState.update { it.copy(showSheet = true) }
    }

    fun onCategorySelected(category: ExpenseCategory) {
        _uiState.update {
            // Picking a category also closes the sheet.
            it.copy(category = category, showSheet = false).run {
                copy(hasChanges = computeHasChanges(this))
            }
        }
    }

    fun onDismissSheet() {
        _uiState.update { it.copy(showSheet = false) }
    }

    fun onUpdateClick() {
        viewModelScope.launch {
            // isSaving is raised before validation, so every early exit below must lower it again.
            _uiState.update { it.copy(isSaving = true) }

            if (!validate()) {
                _uiState.update { it.copy(isSaving = false) }
                return@launch
            }

            // Read after validate, which only sets error fields, so these are the values that
            // passed the checks.
            val state = _uiState.value

            // createdAt is kept from the load, while modifiedAt and the EDITED sync state mark
            // this as a local edit.
            val entity = ExpenseEntity(
                id = state.id,
                amount = state.amount,
                categoryID = state.category.id,
                description = state.description,
                expenseDate = DateUtils.localDateToEpochDay(state.date),
                createdAt = state.createdAt,
                modifiedAt = System.currentTimeMillis(),
                syncState = ExpenseSyncStatus.EDITED.id
            )

            try {
                repository.updateExpense(entity)
                println("Expense updated")

                // Only a stored update goes back; a failed one keeps the form for another try.
                _uiEvent.emit(
                    EditExpenseEvent.NavigateBack(
                        message = "${state.description} Updated !!!"
                    )
                )
            } catch (e: Exception) {
                // A failure is only printed; no event is sent, so the screen stays open with the
                // user's input.
                println("Update failed: ${e.message ?: "Unknown error"}")
            } finally {
                // Runs after success and failure alike, so the saving flag never stays raised.
                _uiState.update { it.copy(isSaving = false) }
            }
        }
    }

    /**
     * All three checks run before anything is returned, so every message shows at once rather than
     * only the first.
     */
    private fun validate(): Boolean {
        val current = _uiState.value

        val descriptionError = if (current.description.isBlank())
            "Description cannot be empty" else null

        val amountError = if (current.amount <= 0)
            "Amount must be greater than 0" else null

        // Uses today's date in the system default zone; today itself passes.
        val dateError = if (current.date.isAfter(LocalDate.now()))
            "Date cannot be in the future" else null

        val isValid = descriptionError == null &&
                amountError == null &&
                dateError == null

        _uiState.update {
            it.copy(
                dateError = dateError,
                descriptionError = descriptionError,
                amountError = amountError
            )
        }

        return isValid
    }

    /**
     * Example: if the original description is "Lunch", typing "Lunch " gives true, and deleting
     * the space gives false again.
     */
    private fun computeHasChanges(state: EditExpenseUiState): Boolean {
        val original = originalExpense ?: return false

        return original.description != state.description ||
                original.amount != state.amount ||
                original.categoryID != state.category.id ||
                original.expenseDate != state.date
    }

    private fun updateStateAndCheckChanges(
        reducer: (EditExpenseUiState) -> EditExpenseUiState
    ) {
        // update may call its lambda more than once under contention, so the reducer must only
        // compute a new state.
        _uiState.update { current ->
            val updated = reducer(current)
            updated.copy(hasChanges = computeHasChanges(updated))
        }
    }

}
