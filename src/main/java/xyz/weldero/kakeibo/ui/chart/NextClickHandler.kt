/*
 * Wraps ChartViewModel.onNextClicked as a no-argument function object, forwarding every call.
 */
package xyz.weldero.kakeibo.ui.chart

internal class NextClickHandler(
    private val viewModel: ChartViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.onNextClicked()
    }
}
