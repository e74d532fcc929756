/*
 * Holds reusable composable lambdas for the category picker bottom sheet: the search field's label
 * and icons, an empty-state grid item and the standard drag handle. Each is built once in the
 * object and shared by every composition.
 */
package xyz.weldero.kakeibo.ui.expense.components

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsExpensePickerBottomSheet {

    internal val searchLabel: @Composable () -> Unit = {
        Text("Search categories")
    }

    internal val searchIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = null,
        )
    }

    /**
     * Unlike searchIcon, this icon has a content description, so accessibility services announce
     * the clear action.
     */
    internal val clearSearchIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Clear search",
        )
    }

    /**
     * The LazyGridItemScope receiver lets it be passed as a lazy grid item's content.
     */
    internal val emptyPickerItem: @Composable LazyGridItemScope.() -> Unit = {
        EmptyPickerState()
    }

    internal val dragHandle: @Composable () -> Unit = {
        BottomSheetDefaults.DragHandle()
    }
}
