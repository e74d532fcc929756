/*
 * Holds the add-expense form in a single StateFlow that the UI reads and that every callback
 * changes through copy-based updates. At construction it starts two long-running collections: the
 * stored default category and a suggestion list built from recent and frequent expenses.
 * Suggestion taps and calculator results fill in the amount and description. Saving validates the
 * current snapshot and builds a pending-sync entity for the repository. Only after a successful
 * save does it send a one-shot navigation event on a separate flow.
 */
package xyz.weldero.kakeibo.ui.expense.add

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.math.BigDecimal
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import xyz.weldero.kakeibo.data.database.ExpenseEntity
import xyz.weldero.kakeibo.data.preferences.UserPreferences
import xyz.weldero.kakeibo.data.repository.ExpenseRepository
import xyz.weldero.kakeibo.domain.expense.ExpenseCategory
import xyz.weldero.kakeibo.domain.mapper.toExpenseUiDM
import xyz.weldero.kakeibo.domain.model.ExpenseSyncStatus
import xyz.weldero.kakeibo.ui.expense.components.CalculatorState
import xyz.weldero.kakeibo.ui.util.skeleton.DateUtils

class AddExpenseViewModel(
    private val repository: ExpenseRepository,
    private val userPreferences: UserPreferences
) : ViewModel() {

    private val _uiState = MutableStateFlow(AddExpenseUiState())
    val uiState: StateFlow<AddExpenseUiState> = _uiState.asStateFlow()

    private val _uiEvent = MutableSharedFlow<AddExpenseEvent>()
    val uiEvent: SharedFlow<AddExpenseEvent> = _uiEvent.asSharedFlow()

    init {
        viewModelScope.launch {
            // This collection lasts as long as viewModelScope does, and each value the preference
            // emits replaces the category currently in the form.
            userPreferences.defaultExpenseCategory.collect { categoryId ->
                _uiState.update {
                    it.copy(
                        category = ExpenseCategory.fromId(categoryId)
                    )
                }
            }
        }
        getSomeSuggestions()
    }

    /**
     * Each call starts another collection in viewModelScope that keeps running until the scope is
     * cancelled.
     */
    fun getSomeSuggestions() {
        viewModelScope.launch {
            // combine waits until both flows have emitted, then re-emits whenever either one
            // changes. The last-five entries come first, so distinctBy keeps the recent copy of
            // any shared description: last [Coffee], most [Coffee, Lunch] gives Coffee (from
            // last), then Lunch.
            combine(
                repository.getLastFiveExpense(), repository.getMostFiveDescription()
            ) { last, most -> last.map { it.toExpenseUiDM() } + most.map { it.toExpenseUiDM() } }
                .collect { suggestion ->
                    _uiState.update {
                        it.copy(
                            expenses = suggestion.distinctBy { it.description }
                        )
                    }
                }
        }
    }

    fun onDescriptionChange(value: String) {
        _uiState.update {
            it.copy(description = value, descriptionError = null)
        }
    }

    fun onDateChange(date: LocalDate) {
        _uiState.update {
            it.copy(date = date, dateError = null)
        }
    }

    fun onSuggestionClick(description: String, category: ExpenseCategory, amount: Long) {
        _uiState.update {
            // The calculator is preset to the picked amount with lastWasEqual set, and amount is
            // written directly, so the save check passes without a calculator result arriving.
            it.copy(
                calculatorState = it.calculatorState.copy(
                    expression = amount.toString(), result = amount.toBigDecimal(), lastWasEqual = true
                ), description = description, category = category, amount = amount
            )
        }
    }

    fun onCalculatorStateChange(newState: CalculatorState) {
        _uiState.update { it.copy(calculatorState = newState) }
    }

    fun onCalculatorResult(amount: BigDecimal) {
        _uiState.update {
            it.copy(
                amount = amount.toLong(), amountError = null
            )
        }
    }

    fun onCategoryPickerClick() {
        _uiState.update { it.copy(showSheet = true) }
    }

    fun onCategorySelected(category: ExpenseCategory) {
        _uiState.update { it.copy(category = category, showSheet = false) }
    }

    fun onDismissSheet() {
        _uiState.update { it.copy(showSheet = false) }
    }

    fun onSaveClick() {
        viewModelScope.launch {

            // isSaving is raised before validation, so it covers both the check and the repository
            // call.
            _uiState.update { it.copy(isSaving = true) }

            // validate also writes each field's error message into the state for the UI to show.
            if (!validate()) {
                _uiState.update { it.copy(isSaving = false) }
                return@launch
            }
            // This snapshot is read after validation, so the entity is built from exactly the
            // values that passed.
            val currentState = _uiState.value
            val expense = ExpenseEntity(
                id = UUID.randomUUID().toString(),
                amount = currentState.amount,
                categoryID = currentState.category.id,
                description = currentState.description,
                expenseDate = DateUtils.localDateToEpochDay(currentState.date),
                createdAt = System.currentTimeMillis(),
                modifiedAt = System.currentTimeMillis(),
                syncState = ExpenseSyncStatus.PENDING.id
            )

            try {
                repository.addExpense(expense)
                println("Expense added")
                // Emits only once addExpense returned; a failed save keeps the form for another try.
                // With no replay, an emit while nothing collects uiEvent is dropped; otherwise it
                // suspends until each collector takes it.
                _uiEvent.emit(AddExpenseEvent.NavigateBack("${currentState.description} Added !!!"))
            } catch (e: Exception) {
                // A failure is only printed, no event is emitted, and the form keeps its values.
                println("Save failed: ${e.message ?: "Unknown error"}")
            } finally {
                // This runs after success and failure alike, so isSaving never stays true once a
                // save attempt ends.
                _uiState.update { it.copy(isSaving = false) }
            }
        }
    }

    /**
     * Validates all fields
     * @return true if valid, false otherwise
     */
    private fun validate(): Boolean {
        val state = _uiState.value

        // isBlank rejects whitespace-only input such as "   ", not just an empty string.
        val descriptionError = if (state.description.isBlank()) {
            "Description cannot be empty"
        } else null

        val amountError = if (state.amount <= 0) {
            "Amount must be greater than 0"
        } else null

        // Today's date is accepted; only dates after today's date in the system default zone fail.
        val dateError = if (state.date.isAfter(LocalDate.now())) {
            "Date cannot be in the future"
        } else null

        val isValid = descriptionError == null && amountError == null && dateError == null

        // All three errors are written together, which also clears the message of any field that
        // is now valid.
        _uiState.update {
            it.copy(
                descriptionError = descriptionError, amountError = amountError, dateError = dateError
            )
        }

        return isValid
    }
}
