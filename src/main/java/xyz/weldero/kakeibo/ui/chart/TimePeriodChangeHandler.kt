package xyz.weldero.kakeibo.ui.chart

/**
 * Function object that passes the chosen period to onTimePeriodChange.
 */
internal class TimePeriodChangeHandler(
    private val receiver: ChartViewModel
) : (TimePeriod) -> Unit {
    override fun invoke(p1: TimePeriod) {
        receiver.onTimePeriodChange(p1)
    }
}
