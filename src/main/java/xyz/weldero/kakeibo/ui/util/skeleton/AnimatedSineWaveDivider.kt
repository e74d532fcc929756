/*
 * Draws a full-width sine wave as a divider, 8 dp tall plus the vertical padding. The Canvas
 * samples the curve every 2 px and joins the samples with straight segments into one path, which
 * is stroked once.
 */
package xyz.weldero.kakeibo.ui.util.skeleton

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.sin

/**
 * A divider drawn as a sine wave. A stroke width of 0 draws a hairline.
 */
@Composable
fun AnimatedSineWaveDivider(
    modifier: Modifier = Modifier,
    verticalPadding: Dp = 0.dp,
    color: Color = Color.Gray,
    strokeWidth: Float = 2f
) {
    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = verticalPadding)
            .height(8.dp)
    ) {
        val path = Path()
        // Half the height, so the wave swings from the top edge to the bottom edge around the
        // middle line. For example, 16 px of height gives an amplitude of 8 and y values from 0 to
        // 16.
        val amplitude = size.height / 2
        // The period is fixed in dp, so a wider divider shows more waves rather than longer ones.
        val waveLength = 40.dp.toPx()
        var x = 0f
        path.moveTo(0f, amplitude)
        while (x <= size.width) {
            // Canvas y grows downward, so the first quarter-period bends toward the bottom edge.
            path.lineTo(x, amplitude + amplitude * sin(2 * PI * x / waveLength).toFloat())
            x += 2f
        }
        drawPath(path, color, style = Stroke(width = strokeWidth))
    }
}
