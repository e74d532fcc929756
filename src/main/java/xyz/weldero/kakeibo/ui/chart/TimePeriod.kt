package xyz.weldero.kakeibo.ui.chart

/**
 * Defines the primary time-based filters for the application.
 */
enum class TimePeriod {
    DAILY,
    /**
     * TimeUiState starts with this period selected by default.
     */
    MONTHLY,
    YEARLY
}
