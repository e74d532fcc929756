/*
 * Lists the daily, monthly and yearly view modes, each with a display label.
 */
package xyz.weldero.kakeibo.domain.model

enum class ViewMode(val label: String) {
    DAILY("Daily"),
    MONTHLY("Monthly"),
    YEARLY("Yearly")
}
