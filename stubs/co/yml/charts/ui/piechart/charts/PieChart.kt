// Stand-in for the pie chart of the YCharts library, which no registry here serves: each slice is
// drawn as an arc in its colour, sized by its share of the total, clockwise from twelve o'clock.
package co.yml.charts.ui.piechart.charts

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.pointerInput
import co.yml.charts.ui.piechart.models.PieChartConfig
import co.yml.charts.ui.piechart.models.PieChartData
import kotlin.math.atan2
import kotlin.math.min

@Composable
fun PieChart(
    modifier: Modifier,
    pieChartData: PieChartData,
    pieChartConfig: PieChartConfig,
    onSliceClick: (PieChartData.Slice) -> Unit
) {
    val slices = pieChartData.slices
    val total = slices.sumOf { it.value.toDouble() }.toFloat()
    val onClick by rememberUpdatedState(onSliceClick)

    Canvas(
        modifier = modifier.pointerInput(pieChartData) {
            detectTapGestures { tap ->
                val radius = min(size.width, size.height) / 2f
                val d = tap - Offset(size.width / 2f, size.height / 2f)
                if (total <= 0f || d.getDistance() > radius) return@detectTapGestures
                // Degrees clockwise from twelve o'clock, the way the slices are laid out.
                val angle = (Math.toDegrees(atan2(d.y, d.x).toDouble()).toFloat() + 450f) % 360f
                var end = 0f
                slices.firstOrNull { slice ->
                    end += 360f * slice.value / total
                    angle < end
                }?.let(onClick)
            }
        }
    ) {
        if (total <= 0f) return@Canvas
        val diameter = min(size.width, size.height)
        val topLeft = Offset((size.width - diameter) / 2f, (size.height - diameter) / 2f)
        var start = -90f
        slices.forEach { slice ->
            val sweep = 360f * slice.value / total
            drawArc(slice.color, start, sweep, useCenter = true, topLeft = topLeft, size = Size(diameter, diameter))
            start += sweep
        }
    }
}
