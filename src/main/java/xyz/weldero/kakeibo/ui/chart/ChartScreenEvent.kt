package xyz.weldero.kakeibo.ui.chart

/**
 * Side effects that the Chart screen can emit.
 */
sealed class ChartScreenEvent {
    /**
     * Displays a short message to the user.
     *
     * @property message The message text.
     */
    data class ShowMessage(val message: String) : ChartScreenEvent()
}
