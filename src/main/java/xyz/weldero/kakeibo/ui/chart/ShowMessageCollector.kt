/*
 * Takes ChartScreenEvent values from a flow and passes each ShowMessage's text to the showMessage
 * callback it was given.
 */
package xyz.weldero.kakeibo.ui.chart

import kotlinx.coroutines.flow.FlowCollector

internal class ShowMessageCollector(
    private val showMessage: (String) -> Unit
) : FlowCollector<ChartScreenEvent> {
    override suspend fun emit(value: ChartScreenEvent) {
        when (value) {
            is ChartScreenEvent.ShowMessage -> showMessage(value.message)
        }
    }
}
