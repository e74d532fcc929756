// Stand-in for the pie settings of the YCharts library, which no registry here serves: the
// settings the chart screen passes. The stand-in PieChart draws neither labels nor animation, which
// that screen turns off.
package co.yml.charts.ui.piechart.models

import androidx.compose.ui.unit.TextUnit

data class PieChartConfig(
    val isAnimationEnable: Boolean,
    val showSliceLabels: Boolean,
    val labelFontSize: TextUnit,
    val animationDuration: Int,
)
