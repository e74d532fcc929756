/*
 * Draws the expense home screen: a control card with a view-mode switch, a period bar and a search
 * field, then a scrolling list of day groups, each a header with its total followed by one row per
 * expense. Everything shown comes from HomeViewModel's homeState, and each user action goes back
 * to the view model, which produces the next state. The screen itself keeps only the id that
 * awaits delete confirmation. The period bar's chevrons and the date picker both move the date,
 * month or year that the current mode shows.
 */
package xyz.weldero.kakeibo.ui.expense.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.text.NumberFormat
import java.time.Instant
import java.time.YearMonth
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.flow.update
import xyz.weldero.kakeibo.domain.expense.ExpenseCategory
import xyz.weldero.kakeibo.domain.model.DayGroupDM
import xyz.weldero.kakeibo.domain.model.ExpenseUiDM
import xyz.weldero.kakeibo.domain.model.ViewMode
import xyz.weldero.kakeibo.ui.theme.adaptiveGradient

/**
 * Milliseconds in a day (24 × 60 × 60 × 1000); an epoch day times this is that day's UTC midnight,
 * so epoch day 2 gives 172,800,000.
 */
private const val MILLIS_PER_DAY = 86_400_000L

/**
 * onEdit receives the tapped expense's id and leaves navigation to the caller; the scaffold
 * padding is applied after the gradient background, so the gradient still fills the insets.
 */
@Composable
fun ExpenseScreen(padding: PaddingValues, viewModel: HomeViewModel, onEdit: (String) -> Unit) {
    val state by viewModel.homeState.collectAsStateWithLifecycle()
    // The id waiting for the user's answer in the delete dialog; null while no dialog shows.
    var pendingDeleteId by remember { mutableStateOf<String?>(null) }
    // Remembered so every header and row shares one formatter, using the en-IN locale's number
    // format, instead of building one per recomposition.
    val numberFormat = remember { NumberFormat.getNumberInstance(Locale("en", "IN")) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(adaptiveGradient())
            .padding(padding)
            .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = Color.White.copy(alpha = 0.3f))
        ) {
            Column(
                modifier = Modifier.padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                    ViewMode.entries.forEachIndexed { index, mode ->
                        SegmentedButton(
                            selected = state.viewMode == mode,
                            onClick = { viewModel.onViewModeChange(mode) },
                            shape = SegmentedButtonDefaults.itemShape(index, ViewMode.entries.size),
                            icon = {},
                            label = { Text(mode.label) }
                        )
                    }
                }
                // A label tap only sets showDatePicker in the shared state; the dialog is drawn
                // further down, where that flag is read.
                PeriodBar(
                    state = state,
                    viewModel = viewModel,
                    onLabelClick = { viewModel._homeState.update { it.copy(showDatePicker = true) } }
                )
                // The field shows whatever searchQuery holds, so typed text appears only after
                // onSearchQueryChange has stored it.
                OutlinedTextField(
                    value = state.searchQuery,
                    onValueChange = viewModel::onSearchQueryChange,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Search") },
                    leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                    singleLine = true
                )
            }
        }

        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            if (state.isLoading) {
                // While loading, five copies of one placeholder item stand in for the groups; they
                // carry no keys.
                repeat(5) { item(content = ComposableSingletonsHomeScreen.dateHeaderSkeletonItem) }
            } else {
                state.dayGroups.forEach { group ->
                    item(key = "group_${group.date}") { DayGroupHeader(group, numberFormat) }
                    // Edit passes the id on at once, while delete only stores it, which opens the
                    // confirmation dialog below.
                    items(group.expenses, key = { it.id }) { expense ->
                        ExpenseRow(
                            expense = expense,
                            numberFormat = numberFormat,
                            onEdit = { onEdit(expense.id) },
                            onDelete = { pendingDeleteId = expense.id }
                        )
                    }
                }
            }
        }
    }

    // Both closing paths reset the flag through closePicker, which takes the dialog out of
    // composition.
    if (state.showDatePicker) {
        val closePicker = { viewModel._homeState.update { it.copy(showDatePicker = false) } }
        // The Material picker works in UTC milliseconds, so the date is turned into its UTC midnight.
        val pickerState = rememberDatePickerState(
            initialSelectedDateMillis = state.selectedDate.toEpochDay() * MILLIS_PER_DAY
        )
        // The confirm button reads selectedDateMillis, which is null when no day is picked; then
        // no period changes, yet the dialog still closes. The millis are turned back into a date
        // in UTC, the zone they were built in, so the day does not shift in zones behind UTC.
        DatePickerDialog(
            onDismissRequest = closePicker,
            confirmButton = {
                TextButton(onClick = {
                    pickerState.selectedDateMillis?.let { millis ->
                        val date = Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate()
                        // The picked day moves the period the current mode shows.
                        when (state.viewMode) {
                            ViewMode.DAILY -> viewModel.onDateChange(date)
                            // YearMonth.from keeps only year and month, so any day of a month
                            // selects that month; yearly mode likewise keeps only the year.
                            ViewMode.MONTHLY -> viewModel.onMonthChange(YearMonth.from(date))
                            ViewMode.YEARLY -> viewModel.onYearChange(date.year)
                        }
                    }
                    closePicker()
                }) { Text("OK") }
            },
            dismissButton = {
                TextButton(onClick = closePicker, content = ComposableSingletonsHomeScreen.cancelLabel)
            }
        ) {
            DatePicker(state = pickerState)
        }
    }

    // let captures the id, so confirm can clear pendingDeleteId first and still delete the right
    // expense; dismissing or Cancel only clears it.
    pendingDeleteId?.let { id ->
        AlertDialog(
            onDismissRequest = { pendingDeleteId = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        pendingDeleteId = null
                        viewModel.deleteExpense(id)
                    },
                    content = ComposableSingletonsHomeScreen.deleteLabel
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { pendingDeleteId = null },
                    content = ComposableSingletonsHomeScreen.cancelLabel
                )
            },
            icon = ComposableSingletonsHomeScreen.deleteDialogIcon,
            title = ComposableSingletonsHomeScreen.deleteDialogTitle,
            text = ComposableSingletonsHomeScreen.deleteDialogText
        )
    }
}

/**
 * The chevrons step by the unit the view mode shows; a tap on the label opens the date picker.
 */
@Composable
private fun PeriodBar(state: ExpenseHomeState, viewModel: HomeViewModel, onLabelClick: () -> Unit) {
    // Label and chevron icons are chosen together per mode, so they always match. ofPattern
    // without a locale formats month names in the default locale: daily shows a two-digit day,
    // short month name and four-digit year, monthly the full month name and year.
    val (label, icons) = when (state.viewMode) {
        ViewMode.DAILY -> state.selectedDate.format(DateTimeFormatter.ofPattern("dd-MMM-yyyy")) to
            (ComposableSingletonsHomeScreen.previousDayIcon to ComposableSingletonsHomeScreen.nextDayIcon)
        ViewMode.MONTHLY -> state.selectedMonth.format(DateTimeFormatter.ofPattern("MMMM yyyy")) to
            (ComposableSingletonsHomeScreen.previousMonthIcon to ComposableSingletonsHomeScreen.nextMonthIcon)
        ViewMode.YEARLY -> state.selectedYear.toString() to
            (ComposableSingletonsHomeScreen.previousYearIcon to ComposableSingletonsHomeScreen.nextYearIcon)
    }
    // step is rebuilt on each recomposition, so it reads the current selection; it adds 1 or −1 in
    // the mode's unit. plusDays carries over month and year ends, so stepping forward from a
    // month's last day lands on the next month's first.
    val step = { forward: Boolean ->
        val by = if (forward) 1L else -1L
        when (state.viewMode) {
            ViewMode.DAILY -> viewModel.onDateChange(state.selectedDate.plusDays(by))
            ViewMode.MONTHLY -> viewModel.onMonthChange(state.selectedMonth.plusMonths(by))
            ViewMode.YEARLY -> viewModel.onYearChange(state.selectedYear + by.toInt())
        }
    }
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp),
        shape = RoundedCornerShape(8.dp),
        color = Color(0xFF00668B)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = { step(false) }, modifier = Modifier.size(36.dp), content = icons.first)
            // weight(1f) stretches the label box across all the width between the two 36 dp
            // buttons, so the whole middle strip opens the picker.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clickable(onClick = onLabelClick),
                contentAlignment = Alignment.Center
            ) {
                Text(text = label, color = Color.White, fontWeight = FontWeight.Bold)
            }
            IconButton(onClick = { step(true) }, modifier = Modifier.size(36.dp), content = icons.second)
        }
    }
}

/**
 * Date text sits at the start and the total at the end; the date is shown as the group holds it,
 * and the total gets a fixed rupee sign that does not follow the locale.
 */
@Composable
private fun DayGroupHeader(group: DayGroupDM, numberFormat: NumberFormat) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(text = group.date, fontWeight = FontWeight.Bold)
        Text(text = "₹ ${numberFormat.format(group.totalAmount)}", fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun ExpenseRow(
    expense: ExpenseUiDM,
    numberFormat: NumberFormat,
    onEdit: () -> Unit,
    onDelete: () -> Unit
) {
    // The icon and the category name both come from the category that fromId returns for the
    // stored categoryID.
    val category = ExpenseCategory.fromId(expense.categoryID)
    Card(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(category.iconRes),
                contentDescription = null,
                modifier = Modifier.size(32.dp)
            )
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text only the width that the icon, amount and buttons leave,
            // and each line ellipsizes when it is too long.
            Column(modifier = Modifier.weight(1f)) {
                Text(text = expense.description ?: "", fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(text = category.displayName, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Text(text = "₹ ${numberFormat.format(expense.amount)}", fontWeight = FontWeight.Bold)
            IconButton(onClick = onEdit, content = ComposableSingletonsHomeScreen.editIcon)
            IconButton(onClick = onDelete, content = ComposableSingletonsHomeScreen.deleteIcon)
        }
    }
}
