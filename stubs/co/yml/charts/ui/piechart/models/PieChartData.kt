// Stand-in for the pie data of the YCharts library, which no registry here serves.
package co.yml.charts.ui.piechart.models

import androidx.compose.ui.graphics.Color
import co.yml.charts.common.model.PlotType

data class PieChartData(val slices: List<Slice>, val plotType: PlotType) {
    data class Slice(val label: String, val value: Float, val color: Color)
}
