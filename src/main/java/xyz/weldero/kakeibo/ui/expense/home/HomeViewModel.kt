/*
 * Holds the Home screen's state: every expense from the repository, mapped once to UI models, plus
 * the view mode, the selected date, month and year, and the search query. Each input (a repository
 * emission, a saved view mode, or a user change) updates the state flow and then calls regroup.
 * Regroup filters the cached list by the current mode's period and the query, then writes back
 * groups by day or by month. Deletion emits a snackbar event carrying the id, which the screen can
 * pass back to undoDelete. Init starts the preference collector, the expense collector and
 * realtime sync.
 */
package xyz.weldero.kakeibo.ui.expense.home

import android.os.Build
import android.util.Log
import androidx.annotation.RequiresApi
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import xyz.weldero.kakeibo.data.preferences.UserPreferences
import xyz.weldero.kakeibo.data.repository.ExpenseRepository
import xyz.weldero.kakeibo.domain.expense.ExpenseCategory
import xyz.weldero.kakeibo.domain.mapper.toExpenseUiDM
import xyz.weldero.kakeibo.domain.model.DayGroupDM
import xyz.weldero.kakeibo.domain.model.ExpenseUiDM
import xyz.weldero.kakeibo.domain.model.FilterModeToRegroupData
import xyz.weldero.kakeibo.domain.model.ViewMode
import xyz.weldero.kakeibo.ui.util.skeleton.DateUtils
import xyz.weldero.kakeibo.worker.RealtimeSyncManager

/**
 * ViewModel responsible for observing expenses, applying filters,
 * and preparing grouped data for the Home screen.
 */
class HomeViewModel(
    private val repository: ExpenseRepository,
    private val userPreferences: UserPreferences,
    private val realtimeSyncManager: RealtimeSyncManager
    ) : ViewModel() {

    /**
     * This is the single source of state. Regroup reads its current value, so every field must be
     * written here before regroup is called.
     */
    internal val _homeState = MutableStateFlow(ExpenseHomeState())
    val homeState: StateFlow<ExpenseHomeState> = _homeState.asStateFlow()

    /**
     * Created with no replay or buffer, so emit waits until active collectors receive the event,
     * and an event emitted with no collector is lost.
     */
    private val _uiEvent = MutableSharedFlow<HomeEvent>()
    val uiEvent: SharedFlow<HomeEvent> = _uiEvent.asSharedFlow()

    init {
        //  Collect saved view mode
        viewModelScope.launch {
            // Regroups too, since the expenses may have arrived before the saved mode.
            userPreferences.timeFilterMode.collect { savedMode ->
                _homeState.update { current ->
                    current.copy(viewMode = savedMode)
                }
                regroup()
            }
        }
        observeExpenses()
        realtimeSyncManager.startSync(viewModelScope)
    }

    fun onViewModeChange(mode: ViewMode) {
        // 1. Persist new value (async)
        viewModelScope.launch {
            // If timeFilterMode emits the stored value back, the init collector sets the same mode
            // and regroups again, giving the same groups.
            userPreferences.setTimeFilterMode(mode)
        }

        // 2. Update state
        _homeState.update { current ->
            current.copy(viewMode = mode)
        }

        // 3. Recompute groups
        regroup()
    }


    /**
     * The query is stored as typed. Regroup lowercases and trims it, so "  Food " matches a
     * category key of "food".
     */
    fun onSearchQueryChange(query: String) {
        _homeState.update {
            it.copy(searchQuery = query)
        }
        regroup()
    }

    /**
     * Each selection only affects its own mode. For example, changing the date while in MONTHLY
     * still regroups, but the result is unchanged.
     */
    fun onDateChange(date: LocalDate) {
        _homeState.update { it.copy(selectedDate = date) }
        regroup()
    }

    fun onMonthChange(month: YearMonth) {
        _homeState.update { it.copy(selectedMonth = month) }
        regroup()
    }

    fun onYearChange(year: Int) {
        _homeState.update { it.copy(selectedYear = year) }
        regroup()
    }

    private fun observeExpenses(){
        viewModelScope.launch {
            // The loading flag stays true until the expenses flow first emits.
            _homeState.update { it.copy(isLoading = true) }
            repository.getExpensesFlow().collect { list ->
                // only one mapping here
                val ui = list.map { it.toExpenseUiDM() }
                _homeState.update { it.copy(allExpenses = ui, isLoading = false) }
                // Regrouping here applies the current mode, period and query to the fresh list.
                regroup()
            }
        }

    }
    fun deleteExpense(id: String) {
        viewModelScope.launch {
            // The emit runs only after this call returns. If the call throws, no snackbar event is
            // sent.
            repository.deleteExpense(id)

            _uiEvent.emit(
                HomeEvent.ShowSnackBar(
                    message = "Expense Deleted !!!",
                    actionLabel = "Undo",
                    expenseId = id
                )
            )
        }
    }

    fun undoDelete(id: String) {
        viewModelScope.launch {
            // The id arrives from the ShowSnackBar event's expenseId.
            repository.undoDelete(id)
        }
    }


    // legend clicked on the chart screen filters home by category
    fun onLegendClickedFromChartScreen(query: String){
        Log.d("LEGEND", query)
        // update state property
        _homeState.update {
            // Regroup then runs in CHART mode, which matches category keys only. Any later regroup
            // uses the HOME default, so the same query will then also match descriptions and
            // amounts.
            it.copy(searchQuery = query)
        }

        // recompute groups matching the category only
        regroup(FilterModeToRegroupData.CHART)
    }


    private fun regroup(filterMode: FilterModeToRegroupData = FilterModeToRegroupData.HOME) {
        val state = _homeState.value
        // Trimming after lowercasing means a query of only spaces counts as blank and keeps the
        // whole period's list.
        val query = state.searchQuery
            .lowercase()
            .trim()

        // The when is exhaustive over ViewMode, so adding a mode requires a filter branch here.
        val baseFiltered = when (state.viewMode) {
            ViewMode.DAILY -> filterByExactDate(state.allExpenses, state.selectedDate)
            ViewMode.MONTHLY -> filterMonth(state.allExpenses, state.selectedMonth)
            ViewMode.YEARLY -> filterYear(state.allExpenses, state.selectedYear)
        }

        val queryFiltered: List<ExpenseUiDM> =
            if (query.isBlank()) baseFiltered
            else baseFiltered.filter {
                when(filterMode){
                    FilterModeToRegroupData.CHART -> {
                        ExpenseCategory.fromId(it.categoryID).key
                            .lowercase()
                            .contains(query)
                    }
                    FilterModeToRegroupData.HOME -> {
                        // Matches the category key, the description (null descriptions never
                        // match), or the amount's toString text. For example, a query of "12" also
                        // matches an amount of 112.
                        ExpenseCategory.fromId(it.categoryID).key
                            .lowercase()
                            .contains(query) ||
                                (it.description?.lowercase()?.contains(query) == true) ||
                                (it.amount.toString().contains(query))
                    }
                }
            }

        // YEARLY mode reuses DayGroupDM with a month label in its date field. All other modes
        // group by day.
        val grouped: List<DayGroupDM> = if (state.viewMode == ViewMode.YEARLY) {
            groupExpensesMonthly(queryFiltered)
        } else {
            groupExpensesDaily(queryFiltered)
        }

        _homeState.update { it.copy(dayGroups = grouped) }
    }


    // DAILY GROUPING
    @RequiresApi(Build.VERSION_CODES.O)
    private fun groupExpensesDaily(expenses: List<ExpenseUiDM>): List<DayGroupDM> {
        // Groups are keyed and sorted by the label string, so the order follows text comparison of
        // the format DateUtils produces.
        return expenses
            .groupBy { DateUtils.localDateToUiString(it.expenseDate) }
            .map { (date, items) ->
                DayGroupDM(
                    date = date,
                    totalAmount = items.sumOf { it.amount },
                    expenses = items
                )
            }
            .sortedByDescending { it.date }
    }

    // MONTHLY GROUPING (YEARLY MODE)
    @RequiresApi(Build.VERSION_CODES.O)
    private fun groupExpensesMonthly(expenses: List<ExpenseUiDM>): List<DayGroupDM> {
        // The pattern gives the full month name and four-digit year in the default locale.
        val formatter = DateTimeFormatter.ofPattern("MMMM yyyy")

        return expenses
            .groupBy { expense ->
                expense.expenseDate.format(formatter)
            }
            .map { (monthLabel, items) ->
                DayGroupDM(
                    date = monthLabel,
                    totalAmount = items.sumOf { it.amount },
                    expenses = items
                )
            }
            .sortedByDescending {
                // Each label is parsed back with the same formatter, so months sort newest first
                // by time rather than alphabetically.
                YearMonth.parse(it.date, formatter)
            }
    }


    // DAILY FILTER
    @RequiresApi(Build.VERSION_CODES.O)
    private fun filterByExactDate(
        expenses: List<ExpenseUiDM>,
        date: LocalDate
    ) = expenses.filter {
        // Exact equality means DAILY mode shows future-dated expenses on the chosen day, unlike
        // the month and year filters.
        it.expenseDate == date
    }


    // MONTHLY FILTER
    private fun filterMonth(expenses: List<ExpenseUiDM>, month: YearMonth) =
        expenses.filter {
            // Expenses dated after today are dropped, so future entries within the selected month
            // are hidden.
            YearMonth.from(it.expenseDate) == month
                    && !it.expenseDate.isAfter(LocalDate.now())
        }

    // YEARLY FILTER
    private fun filterYear(expenses: List<ExpenseUiDM>, year: Int) =
        expenses.filter {
            // As in the month filter, expenses dated after today are excluded from the selected
            // year.
            it.expenseDate.year == year
                    && !it.expenseDate.isAfter(LocalDate.now())
        }



}
