package xyz.weldero.kakeibo.ui.chart

import xyz.weldero.kakeibo.domain.model.CategoryWiseExpense

/**
 * Chart UI model for rendering the screen.
 *
 * @property selectedTimeState The global Daily/Monthly/Yearly state.
 * @property categoryTotals Expense totals per category for the selected time range.
 * @property isLoading Whether data is currently loading.
 */
data class ChartUiState(
    val selectedTimeState: TimeUiState = TimeUiState(),
    val categoryTotals: List<CategoryWiseExpense> = emptyList(),
    val isLoading: Boolean = false
)
