/*
 * Shows the selectable expense categories in a modal bottom sheet, with a search field above a
 * three-column grid. The query lives in the sheet's own remembered state and narrows the list. The
 * caller owns both the selected category and whether the sheet is shown; taps only report back
 * through onCategorySelected or onDismiss. EmptyPickerState draws a centred "No category found"
 * message.
 */
package xyz.weldero.kakeibo.ui.expense.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import xyz.weldero.kakeibo.domain.expense.ExpenseCategory

/**
 * Category picker of the add, edit and settings screens. Its visibility belongs to the caller, so
 * picking a category does not close the sheet by itself: the caller drops it from composition.
 */
@Composable
fun ExpensePickerBottomSheet(
    selectedCategory: Int,
    onCategorySelected: (ExpenseCategory) -> Unit,
    onDismiss: () -> Unit,
) {
    // skipPartiallyExpanded makes the sheet open fully at once, so the search field and the grid
    // are visible without dragging.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The query is remembered inside the sheet, so it starts empty again each time the caller
    // shows the sheet after removing it.
    var query by remember { mutableStateOf("") }
    // The search matches any part of the display name, ignoring case
    val categories = remember(query) {
        // The list is recomputed only when the query changes. The trimmed query is matched, so "
        // ca " finds the same as "ca". An empty or all-blank query keeps every selectable
        // category, since every name contains the empty string.
        ExpenseCategory.getSelectableCategories().filter { it.displayName.contains(query.trim(), ignoreCase = true) }
    }

    // onDismissRequest only reports a swipe down or a tap outside; the sheet leaves the screen
    // when the caller stops composing it.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        dragHandle = ComposableSingletonsExpensePickerBottomSheet.dragHandle,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth(),
                label = ComposableSingletonsExpensePickerBottomSheet.searchLabel,
                leadingIcon = ComposableSingletonsExpensePickerBottomSheet.searchIcon,
                trailingIcon = if (query.isNotEmpty()) {
                    {
                        // The clear button shows whenever the query is not empty, even if it is
                        // only spaces. Tapping it sets the query back to "", which brings back the
                        // full list.
                        IconButton(onClick = { query = "" }, content = ComposableSingletonsExpensePickerBottomSheet.clearSearchIcon)
                    }
                } else null,
                singleLine = true,
            )

            // GridCells.Fixed(3) keeps three columns at any width, so each tile gets a third of
            // the row minus the two 12 dp gaps.
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The empty message is added only when the filter leaves nothing, so items below
                // adds no tiles in that case. It spans maxLineSpan, so it fills the whole row
                // instead of one of the three cells.
                if (categories.isEmpty()) {
                    item(
                        span = { GridItemSpan(maxLineSpan) },
                        content = ComposableSingletonsExpensePickerBottomSheet.emptyPickerItem,
                    )
                }
                // Keys tiles by category id, so a tile keeps its identity when the filter removes
                // tiles before it.
                items(categories, key = { it.id }) { category ->
                    val isSelected = category.id == selectedCategory
                    // The highlighted tile is the one whose id equals selectedCategory; if no id
                    // matches, no tile is highlighted. The selected tile gets the primary
                    // container colour and a 2 dp primary border, and the others get a 1 dp
                    // outline at 60% alpha.
                    Surface(
                        shape = RoundedCornerShape(12.dp),
                        color = if (isSelected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface,
                        border = BorderStroke(
                            if (isSelected) 2.dp else 1.dp,
                            if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline.copy(alpha = 0.6f),
                        ),
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onCategorySelected(category) },
                    ) {
                        Column(
                            modifier = Modifier.padding(vertical = 12.dp, horizontal = 4.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // The icons are coloured PNGs, so they are drawn untinted
                            Icon(
                                painter = painterResource(category.iconRes),
                                contentDescription = null,
                                modifier = Modifier.size(32.dp),
                                tint = Color.Unspecified,
                            )
                            Text(
                                text = category.displayName,
                                style = MaterialTheme.typography.labelMedium,
                                textAlign = TextAlign.Center,
                                maxLines = 2,
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun EmptyPickerState() {
    // fillMaxWidth with 32 dp of vertical padding centres the message across the full row the grid
    // gives it.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 32.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = "No category found",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
