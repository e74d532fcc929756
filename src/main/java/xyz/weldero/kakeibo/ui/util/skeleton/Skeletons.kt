/*
 * Grey rounded placeholder shapes that stand in for parts of the screens while their data loads.
 * Every public skeleton composes its layout from the one private SkeletonBox, so they all share
 * one colour and one corner radius. Only the empty-chart skeleton takes its size from the caller
 * and adds a message below the box.
 */
package xyz.weldero.kakeibo.ui.util.skeleton

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Light grey at 60% alpha, so the box takes on a lighter tint of whatever background it is drawn
 * over.
 */
private val skeletonColor = Color.LightGray.copy(alpha = 0.6f)

@Composable
private fun SkeletonBox(modifier: Modifier) {
    // The box has no content of its own, so the caller's modifier must give it a size or it
    // measures as zero.
    Box(modifier.background(skeletonColor, RoundedCornerShape(6.dp)))
}

/** Stands in for one day group (date, total and a row) while home loads. */
@Composable
fun DateHeaderSkeleton() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // SpaceBetween pushes the date box to the left edge and the total box to the right edge.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            SkeletonBox(Modifier.width(120.dp).height(20.dp))
            SkeletonBox(Modifier.width(80.dp).height(20.dp))
        }
        SkeletonBox(Modifier.fillMaxWidth().height(48.dp))
    }
}

/** Stands in for the title, date, description and amount rows of add and edit. */
@Composable
fun DescriptionSkeleton() {
    Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
        SkeletonBox(Modifier.width(140.dp).height(20.dp))
        // Three full-width bars follow the heading bar.
        repeat(3) {
            SkeletonBox(Modifier.fillMaxWidth().height(40.dp))
        }
    }
}

/** Stands in for the keypad: four rows of four keys. */
@Composable
fun KeypadSkeleton() {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        repeat(4) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                repeat(4) {
                    // Weight splits what the three 8 dp gaps leave among the four keys. For
                    // example, a 360 dp row gives (360 - 24) / 4 = 84 dp per key.
                    SkeletonBox(Modifier.weight(1f).height(48.dp))
                }
            }
        }
    }
}

/** Shown by the chart when the period has no expenses. */
@Composable
fun TrendingCategoryEmptySkeleton(width: Dp, height: Dp, message: String) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The caller sizes the box to match the chart it replaces.
            SkeletonBox(Modifier.size(width, height))
            Text(
                text = message,
                modifier = Modifier.padding(top = 8.dp),
                textAlign = TextAlign.Center
            )
        }
    }
}
