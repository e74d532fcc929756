package xyz.weldero.kakeibo.ui.chart

import androidx.compose.ui.graphics.Color

/**
 * A UI model to represent a single row in our category legend.
 */
data class CategoryLegendItemState(
    val categoryName: String,
    val color: Color,
    val percentage: String,
    val totalAmount: Double
)
