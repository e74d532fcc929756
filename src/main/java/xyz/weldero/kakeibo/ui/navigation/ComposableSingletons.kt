package xyz.weldero.kakeibo.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Icon content of the add-expense button used by RootNavigation.kt.
 */
internal val addExpenseIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Add,
        contentDescription = "Add Expense"
    )
}
