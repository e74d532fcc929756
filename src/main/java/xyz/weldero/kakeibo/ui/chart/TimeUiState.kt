package xyz.weldero.kakeibo.ui.chart

import java.time.LocalDate
import java.time.YearMonth

/**
 * State object to hold the current selected period and its value.
 */
data class TimeUiState(
    val selectedPeriod: TimePeriod = TimePeriod.MONTHLY,
    val selectedDate: LocalDate = LocalDate.now(),
    val selectedMonth: YearMonth = YearMonth.now(),
    val selectedYear: Int = LocalDate.now().year
)
