/*
 * Shows expenses grouped by category for one chosen day, month or year. ChartScreen reads the view
 * model's chartUiState. It passes selectedTimeState to the period toggle and to the previous/next
 * selector, whose callbacks reach the view model through handler objects, and passes
 * categoryTotals to PieChartWithLegend. PieChartWithLegend keeps the five largest categories as
 * their own slices and folds the rest into one dark grey slice. It lists them in
 * CategoryLegendItem rows followed by a total row. Tapping a slice only highlights a legend row,
 * while tapping a legend row reports a category key upward.
 */
package xyz.weldero.kakeibo.ui.chart

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import co.yml.charts.common.model.PlotType
import co.yml.charts.ui.piechart.charts.PieChart
import co.yml.charts.ui.piechart.models.PieChartConfig
import co.yml.charts.ui.piechart.models.PieChartData
import java.text.NumberFormat
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.koin.androidx.compose.koinViewModel
import xyz.weldero.kakeibo.domain.expense.ExpenseCategory
import xyz.weldero.kakeibo.domain.model.CategoryWiseExpense
import xyz.weldero.kakeibo.ui.theme.adaptiveGradient
import xyz.weldero.kakeibo.ui.util.skeleton.AnimatedSineWaveDivider
import xyz.weldero.kakeibo.ui.util.skeleton.TrendingCategoryEmptySkeleton

/**
 * Stateless three-way segmented control: which segment looks active depends only on
 * selectedPeriod, and each tap just reports its period through onSelectedChange, so the caller
 * must feed the new period back for the highlight to move. Only the outer corners of the first and
 * last segments are rounded (8dp) and the middle one is square, so the three read as one bar; all
 * three share the same active and inactive colour set.
 */
@Composable
fun TimePeriodToggleButton(
    selectedPeriod: TimePeriod,
    onSelectedChange: (TimePeriod) -> Unit
) {
    SingleChoiceSegmentedButtonRow(
        modifier = Modifier.fillMaxWidth()
    ) {
        SegmentedButton(
            selected = selectedPeriod == TimePeriod.DAILY,
            onClick = { onSelectedChange(TimePeriod.DAILY) },
            shape = RoundedCornerShape(
                topStart = 8.dp, topEnd = 0.dp,
                bottomEnd = 0.dp, bottomStart = 8.dp
            ),
            colors = SegmentedButtonDefaults.colors(
                activeContainerColor = Color(0xFF00668B),
                activeContentColor = Color.White,
                activeBorderColor = Color(0xFF00668B),
                inactiveContainerColor = Color.White,
                inactiveContentColor = Color(0xFF00668B),
                inactiveBorderColor = Color(0xFF00668B)
            ),
            icon = {},
            label = { Text("Daily") }
        )
        SegmentedButton(
            selected = selectedPeriod == TimePeriod.MONTHLY,
            onClick = { onSelectedChange(TimePeriod.MONTHLY) },
            shape = RoundedCornerShape(0.dp),
            colors = SegmentedButtonDefaults.colors(
                activeContainerColor = Color(0xFF00668B),
                activeContentColor = Color.White,
                activeBorderColor = Color(0xFF00668B),
                inactiveContainerColor = Color.White,
                inactiveContentColor = Color(0xFF00668B),
                inactiveBorderColor = Color(0xFF00668B)
            ),
            icon = {},
            label = { Text("Monthly") }
        )
        SegmentedButton(
            selected = selectedPeriod == TimePeriod.YEARLY,
            onClick = { onSelectedChange(TimePeriod.YEARLY) },
            shape = RoundedCornerShape(
                topStart = 0.dp, topEnd = 8.dp,
                bottomEnd = 8.dp, bottomStart = 0.dp
            ),
            colors = SegmentedButtonDefaults.colors(
                activeContainerColor = Color(0xFF00668B),
                activeContentColor = Color.White,
                activeBorderColor = Color(0xFF00668B),
                inactiveContainerColor = Color.White,
                inactiveContentColor = Color(0xFF00668B),
                inactiveBorderColor = Color(0xFF00668B)
            ),
            icon = {},
            label = { Text("Yearly") }
        )
    }
}

/**
 * Uses only the field that matches the selected period and ignores the other two. DAILY prints
 * selectedDate as a two-digit day, short month name and four-digit year joined by hyphens. MONTHLY
 * prints selectedMonth as the full month name and year, and YEARLY prints selectedYear unchanged.
 * Month names follow the formatter's default locale because no locale is passed.
 */
fun formatDate(selectedTime: TimeUiState): String {
    return when (selectedTime.selectedPeriod) {
        TimePeriod.DAILY -> selectedTime.selectedDate.format(DateTimeFormatter.ofPattern("dd-MMM-yyyy"))
        TimePeriod.MONTHLY -> selectedTime.selectedMonth.format(DateTimeFormatter.ofPattern("MMMM yyyy"))
        TimePeriod.YEARLY -> selectedTime.selectedYear.toString()
    }
}

/**
 * Fixed 40dp bar with previous and next arrows around the period label; it holds no state, so
 * moving the period is left entirely to onPrev and onNext, and the label changes only when the
 * caller passes a new selectedTime.
 */
@Composable
fun TimePeriodSelector(
    selectedTime: TimeUiState,
    onPrev: () -> Unit,
    onNext: () -> Unit
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp),
        shape = RoundedCornerShape(8.dp),
        color = Color(0xFF00668B)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(
                onClick = { onPrev() },
                modifier = Modifier.size(36.dp)
            ) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "Previous", tint = Color.White)
            }
            // Center content
            Box(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.Center
            ) {
                // The weighted Box takes all width left between the two 36dp arrow buttons, so
                // this label stays centred between them whatever its length.
                Text(
                    text = formatDate(selectedTime),
                    color = Color.White,
                    fontWeight = FontWeight.Bold
                )
            }
            IconButton(
                onClick = { onNext() },
                modifier = Modifier.size(36.dp)
            ) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = "Next", tint = Color.White)
            }
        }
    }
}

/**
 * Turns per-category totals into a pie chart with a legend, or shows an empty skeleton when the
 * list is empty; the total is summed before the empty check, so for an empty list it is just 0 and
 * goes unused.
 */
@Composable
fun PieChartWithLegend(
    categoryTotals: List<CategoryWiseExpense>,
    onCategoryClicked: (String) -> Unit
) {
    val totalExpenses = categoryTotals.sumOf { it.totalExpensePerCategory }
    if (categoryTotals.isNotEmpty()){
    // Sorting in descending order makes take(5) the five largest and drop(5) everything after
    // them. For example, seven categories give five slices of their own plus one slice holding the
    // sum of the two smallest. The sort is stable, so ties keep their input order.
    val sortedCategories = categoryTotals.sortedByDescending { it.totalExpensePerCategory }
    val topCategories = sortedCategories.take(5)

    // Calculate "Remaining Categories"
    val remainingTotal = sortedCategories.drop(5).sumOf { it.totalExpensePerCategory }

    // Prepare slices and legends
    val slices = mutableListOf<PieChartData.Slice>()
    // slices and legends are filled in the same order, so legend row i always describes pie slice
    // i.
    val legends = mutableListOf<CategoryLegendItemState>()

    // Holds the label of the last tapped slice; it survives recomposition but starts as null, so
    // no legend row is highlighted until a slice is tapped.
    var selectedCategory by remember { mutableStateOf<String?>(null) }
    // Created once per composition and reused for every amount string below instead of being
    // rebuilt on each recomposition.
    val numberFormat = remember { NumberFormat.getNumberInstance(Locale("en", "IN")) }
    // Top 5 slices
    topCategories.forEach { category ->
        val label = ExpenseCategory.fromId(category.categoryID).displayName
        // Share of the overall total to one decimal place, e.g. 150 out of 600 gives 0.25 * 100 =
        // "25.0%"; the zero check keeps a list whose totals are all 0 from producing NaN and shows
        // "0%" instead.
        val percentage = if (totalExpenses != 0.0)
            String.format("%.1f%%", (category.totalExpensePerCategory / totalExpenses) * 100)
        else "0%"
        // The slice label is the category's display name, the same string used for the legend row,
        // which is what lets the slice-tap highlight below find the matching row.
        slices.add(
            element = PieChartData.Slice(
                value = category.totalExpensePerCategory.toFloat(),
                label = ExpenseCategory.fromId(category.categoryID).displayName,
                color = ExpenseCategory.fromId(category.categoryID).color
            )
        )
        legends.add(
            element = CategoryLegendItemState(
                color = ExpenseCategory.fromId(category.categoryID).color,
                categoryName = label,
                percentage = percentage,
                totalAmount = category.totalExpensePerCategory
            )
        )
    }

    // Remaining categories slice
    if (remainingTotal > 0) {
        // Reached only when there are more than five categories and the extra ones sum above 0;
        // with five or fewer, drop(5) is empty, remainingTotal is 0 and no grey slice or legend
        // row is added.
        val percentage = if (totalExpenses != 0.0)
            String.format("%.1f%%", (remainingTotal / totalExpenses) * 100)
        else "0%"
        slices.add(
            element = PieChartData.Slice(
                value = remainingTotal.toFloat(),
                label = "Remaining Categories",
                color = Color.DarkGray
            )
        )
        // The fixed name "Remaining Categories" is also what the legend click handler checks, so
        // this grouped row is never reported as a category.
        legends.add(
            element = CategoryLegendItemState(
                color = Color.DarkGray,
                categoryName = "Remaining Categories",
                percentage = percentage,
                totalAmount = remainingTotal
            )
        )
    }

    // Slice labels are hidden, so category names, amounts and percentages appear only in the
    // legend rows below the chart.
    val pieChartConfig = PieChartConfig(
        isAnimationEnable = false,
        showSliceLabels = false,
        labelFontSize = 15.sp,
        animationDuration = 1000,
    )
    val pieChartData = PieChartData(
        slices = slices,
        plotType = PlotType.Pie
    )

    // Render pie chart and legend
    Card(
        modifier = Modifier
            .fillMaxWidth(),
        shape = RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp, bottomStart = 1.dp, bottomEnd = 1.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        Text(
            text = "Top 5 Trending Categories",
            color = Color.Black,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp, start = 16.dp, end = 16.dp),
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(300.dp),
            contentAlignment = Alignment.Center
        ) {
            // Tapping a slice only stores its label for the legend highlight; it does not call
            // onCategoryClicked.
            PieChart(
                modifier = Modifier.size(300.dp),
                pieChartData = pieChartData,
                pieChartConfig = pieChartConfig,
                onSliceClick = { slice ->
                    selectedCategory = slice.label
                }
            )
        }

        AnimatedSineWaveDivider(verticalPadding = 0.dp, strokeWidth = 0f)
        // Legend below chart, in a column
        legends.forEach { legend ->
            val isSelected = selectedCategory?.equals(legend.categoryName, ignoreCase = true) ?: false
            // Keyed on the amount, so the rupee string for a row is rebuilt only when that row's
            // total changes.
            val amountStr = remember(legend.totalAmount) {
                "₹ ${numberFormat.format(legend.totalAmount)}"
            }
            // A row is highlighted when its name equals the tapped slice label, ignoring case;
            // legend taps never change selectedCategory, so only slice taps move the highlight.
            CategoryLegendItem(
                color = legend.color,
                name = legend.categoryName,
                percentage = legend.percentage,
                amount = amountStr,
                isSelected = isSelected,
                categoryClicked = {
                    if(legend.categoryName != "Remaining Categories") {
                        // The grouped row is skipped; for the others the display name is passed to
                        // ExpenseCategory.fromName and the resulting key, not the display name,
                        // goes to onCategoryClicked.
                        onCategoryClicked(ExpenseCategory.fromName(legend.categoryName).key)
                    }
                }
            )
        }

        AnimatedSineWaveDivider(verticalPadding = 0.dp, strokeWidth = 0f)

        // "Total" legend item at the end
        val totalAmountStr = "₹ ${numberFormat.format(totalExpenses)}"
        // Summary row with a fixed "100.0%", never highlighted and with an empty click action; its
        // amount is the sum of every category, including those folded into the grey slice.
        CategoryLegendItem(
            color = Color(0xFFFFD700),
            name = "Total",
            percentage = "100.0%",
            amount = totalAmountStr,
            isSelected = false,
            categoryClicked = {}
        )
    }
    }
    else {
        // Shown instead of the chart whenever categoryTotals is empty.
        TrendingCategoryEmptySkeleton(
            width = 250.dp,
            height = 250.dp,
            message = "No Data Available"
        )
    }
}

/**
 * One legend row made of a colour swatch, name, amount and percentage, tinted when isSelected is
 * true and calling categoryClicked on tap.
 */
@Composable
fun CategoryLegendItem(
    color: Color,
    name: String,
    percentage: String,
    amount: String,
    isSelected: Boolean,
    categoryClicked: () -> Unit
) {
    // A selected row is tinted with its own colour at 40% opacity; otherwise the row background
    // stays transparent.
    val backgroundColor = if (isSelected) {
        color.copy(alpha = 0.4f)
    } else {
        Color.Transparent
    }
    // background comes before padding, so the tint fills the whole row, while clickable comes
    // after padding, so taps register only inside the padded content area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(backgroundColor)
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .clickable {
                categoryClicked()
            },
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .width(24.dp)
                .height(16.dp)
                .background(color, RoundedCornerShape(3.dp))
        )
        Spacer(modifier = Modifier.width(12.dp))
        // Name and amount split the width left after the swatch, spacers and fixed 60dp percentage
        // column in a 1 : 0.6 ratio, i.e. 62.5% and 37.5% of it; both end overflowing text with an
        // ellipsis, while the percentage text has no line limit.
        Text(
            text = name,
            color = Color.Black,
            fontSize = 14.sp,
            modifier = Modifier.weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = amount,
            color = Color.Black,
            fontSize = 14.sp,
            textAlign = TextAlign.End,
            modifier = Modifier.weight(0.6f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = percentage,
            color = Color.Black,
            fontSize = 14.sp,
            modifier = Modifier.width(60.dp),
            textAlign = TextAlign.End
        )
    }
}

/**
 * Screen entry point; the caller's padding and a further 8dp are applied after the gradient
 * background, so the gradient also fills the padded margin.
 */
@Composable
fun ChartScreen(padding: PaddingValues, viewModel: ChartViewModel = koinViewModel<ChartViewModel>(), showMessage: (String) -> Unit, categoryClicked: (String) -> Unit) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED and
    // recomposes the screen each time chartUiState emits.
    val state by viewModel.chartUiState.collectAsStateWithLifecycle()
    // Keyed on Unit, so uiEvent is collected once for as long as the screen stays in composition,
    // with events handed to a ShowMessageCollector built from showMessage; collection is cancelled
    // when the screen leaves composition.
    LaunchedEffect(Unit) {
        viewModel.uiEvent.collect(ShowMessageCollector(showMessage))
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(adaptiveGradient())
            .padding(padding)
            .padding(8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(
                containerColor = Color.White.copy(alpha = 0.3f)
            )
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Period changes go to the view model through TimePeriodChangeHandler; the active
                // segment then follows state.selectedTimeState.selectedPeriod from the next
                // emitted state.
                TimePeriodToggleButton(
                    selectedPeriod = state.selectedTimeState.selectedPeriod,
                    onSelectedChange = TimePeriodChangeHandler(viewModel)
                )
                Spacer(modifier = Modifier.height(8.dp))
                // Arrow taps go to the view model through PreviousClickHandler and
                // NextClickHandler, and the label updates from the next selectedTimeState.
                TimePeriodSelector(
                    selectedTime = state.selectedTimeState,
                    onPrev = PreviousClickHandler(viewModel),
                    onNext = NextClickHandler(viewModel)
                )
            }
        }
        Spacer(modifier = Modifier.height(8.dp))
        // weight(1f) gives the list all height left below the period card, and its single item
        // lets the chart and legend scroll when they do not fit.
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
        ) {
            item {
                PieChartWithLegend(
                    categoryTotals = state.categoryTotals,
                    onCategoryClicked = { category ->
                        if (category != "Remaining Categories") {
                            // Keys equal to "Remaining Categories" are dropped here too, in
                            // addition to the name check inside PieChartWithLegend.
                            categoryClicked(category)
                        }
                    }
                )
            }
        }
    }
}
