/*
 * Holds the expense home screen's immutable state: view mode, search text, selected period, loaded
 * expenses with their day groups, and loading and date-picker flags.
 */
package xyz.weldero.kakeibo.ui.expense.home

import java.time.LocalDate
import java.time.YearMonth
import xyz.weldero.kakeibo.domain.model.DayGroupDM
import xyz.weldero.kakeibo.domain.model.ExpenseUiDM
import xyz.weldero.kakeibo.domain.model.ViewMode

/**
 * Default date, month and year are read from the system clock whenever an instance is built
 * without them.
 */
data class ExpenseHomeState(
    val viewMode: ViewMode = ViewMode.MONTHLY,
    val searchQuery: String = "",
    val selectedDate: LocalDate = LocalDate.now(),
    val selectedMonth: YearMonth = YearMonth.now(),
    val selectedYear: Int = LocalDate.now().year,
    val allExpenses: List<ExpenseUiDM> = emptyList(),
    val dayGroups: List<DayGroupDM> = emptyList(),
    val isLoading: Boolean = false,
    val showDatePicker: Boolean = false
)
