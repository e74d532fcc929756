/*
 * Keeps the chart screen's selected time window and serves the expense totals per category for
 * that window. User actions only change a private state flow. A derived flow turns the selection
 * into an inclusive date range and switches to the repository query for that range. The query
 * result is then merged back into the state and exposed as chartUiState. The period loaded from
 * preferences replaces only the selection's period, and choosing a new period writes it back to
 * preferences.
 */
package xyz.weldero.kakeibo.ui.chart

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import xyz.weldero.kakeibo.data.preferences.UserPreferences
import xyz.weldero.kakeibo.data.repository.ChartRepository
import xyz.weldero.kakeibo.domain.model.CategoryWiseExpense

class ChartViewModel(
    private val repository: ChartRepository,
    private val userPreferences: UserPreferences
) : ViewModel() {

    /**
     * Callers change only selectedTimeState here; categoryTotals in this flow stays at its
     * default, because the combined flow below supplies the real totals.
     */
    private val _internalState = MutableStateFlow(ChartUiState())

    // Reload the category totals whenever the selected date range changes
    @OptIn(ExperimentalCoroutinesApi::class)
    private val categoryTotalsFlow: Flow<List<CategoryWiseExpense>> = _internalState
        .map { it.selectedTimeState }
        .distinctUntilChanged()
        .map { it.toRange() }
        .distinctUntilChanged()
        .flatMapLatest { (start, end) ->
            repository.categoryWiseExpense(start.toEpochDay(), end.toEpochDay())
        }

    /**
     * combine waits until both sources have emitted, so initialValue is shown until the first
     * query result arrives. WhileSubscribed(5000) keeps the query running for five seconds after
     * the last collector leaves, so a short resubscribe does not restart it.
     */
    val chartUiState: StateFlow<ChartUiState> = combine(
        _internalState,
        categoryTotalsFlow
    ) { internalState, categoryTotals ->

        internalState.copy(
            categoryTotals = categoryTotals
        )

    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = ChartUiState()
    )

    /**
     * With no replay and no buffer, an event emitted while nothing is collecting is dropped.
     */
    private val _uiEvent = MutableSharedFlow<ChartScreenEvent>()
    val uiEvent: SharedFlow<ChartScreenEvent> = _uiEvent.asSharedFlow()

    init {
        // This runs for the ViewModel's whole life, so any later change to the stored filter also
        // reaches the state.
        viewModelScope.launch {
            // Load/Observe Time Period (Persist user's filter choice)
            userPreferences.chartScreenTimeFilter.collect { savedPeriod ->
                _internalState.update { it.copy(selectedTimeState = it.selectedTimeState.copy(selectedPeriod = savedPeriod)) }
            }
        }
    }

    fun onTimePeriodChange(period: TimePeriod) {
        viewModelScope.launch { userPreferences.setChartScreenTimeFilter(period) }
        // The state changes at once instead of waiting for the preference write. When the
        // preference later echoes back the same period, StateFlow ignores the equal value and the
        // range is not queried again.
        _internalState.update { currentState -> currentState.copy(selectedTimeState = currentState.selectedTimeState.copy(selectedPeriod = period)) }

    }

    fun onPreviousClicked() {
        _internalState.update { currentState ->
            currentState.copy(
                selectedTimeState = adjustDate(
                    currentState.selectedTimeState,
                    false
                )
            )
        }
    }

    fun onNextClicked() {
        _internalState.update { currentState ->
            currentState.copy(
                selectedTimeState = adjustDate(
                    currentState.selectedTimeState,
                    true
                )
            )
        }
    }

    /**
     * Moving forward stops at the current day, month or year. For example, with MONTHLY on the
     * current month, "next" gives the following month, which is after YearMonth.from(today), so
     * the selection comes back unchanged. Moving backward has no limit.
     */
    fun adjustDate(selection: TimeUiState, isNext: Boolean): TimeUiState {
        val today = LocalDate.now()
        return when (selection.selectedPeriod) {
            TimePeriod.DAILY -> {
                val newDate =
                    if (isNext) selection.selectedDate.plusDays(1) else selection.selectedDate.minusDays(1)
                if (newDate.isAfter(today)) selection else selection.copy(selectedDate = newDate)
            }

            TimePeriod.MONTHLY -> {
                val newMonth = if (isNext) selection.selectedMonth.plusMonths(1)
                else selection.selectedMonth.minusMonths(1)
                if (newMonth > YearMonth.from(today)) selection else selection.copy(selectedMonth = newMonth)
            }

            TimePeriod.YEARLY -> {
                val newYear = if (isNext) selection.selectedYear + 1 else selection.selectedYear - 1
                if (newYear > today.year) selection else selection.copy(selectedYear = newYear)
            }
        }
    }

    /**
     * Both ends of the range are inclusive. atEndOfMonth gives the last day of a 28- to 31-day
     * month, so a leap-year February ends on the 29th.
     */
    private fun TimeUiState.toRange(): Pair<LocalDate, LocalDate> {
        return when (selectedPeriod) {
            TimePeriod.DAILY -> selectedDate to selectedDate
            TimePeriod.MONTHLY -> selectedMonth.atDay(1) to selectedMonth.atEndOfMonth()
            TimePeriod.YEARLY -> LocalDate.of(selectedYear, 1, 1) to LocalDate.of(selectedYear, 12, 31)
        }
    }
}
