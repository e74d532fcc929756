package xyz.weldero.kakeibo.ui.chart

/**
 * Click callback that only calls onNextClicked on the view model.
 */
internal class NextClickHandler(
    private val receiver: ChartViewModel
) : () -> Unit {
    override fun invoke() {
        receiver.onNextClicked()
    }
}
