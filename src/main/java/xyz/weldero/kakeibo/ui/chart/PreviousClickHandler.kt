/*
 * Wraps ChartViewModel.onPreviousClicked as a no-argument function object, forwarding every call.
 */
package xyz.weldero.kakeibo.ui.chart

internal class PreviousClickHandler(
    private val viewModel: ChartViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.onPreviousClicked()
    }
}
