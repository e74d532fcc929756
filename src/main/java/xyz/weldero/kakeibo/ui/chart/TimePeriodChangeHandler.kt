/*
 * Adapts ChartViewModel.onTimePeriodChange into a (TimePeriod) -> Unit, passing each chosen period
 * straight through.
 */
package xyz.weldero.kakeibo.ui.chart

internal class TimePeriodChangeHandler(
    private val viewModel: ChartViewModel
) : (TimePeriod) -> Unit {
    override fun invoke(period: TimePeriod) {
        viewModel.onTimePeriodChange(period)
    }
}
