/*
 * Holds reusable composable lambdas for expense components: a rupee currency icon, an icon button
 * that wraps it, and a Cancel label. Each lambda is created once in the object and reused wherever
 * it is passed.
 */
package xyz.weldero.kakeibo.ui.expense.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CurrencyRupee
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsExpenseComponents {

    /**
     * The click handler does nothing. currencyIcon is only read when this lambda runs, after the
     * object is initialised, so it is set even though it is declared later.
     */
    internal val currencyIconButton: @Composable () -> Unit = {
        IconButton(onClick = {}, content = currencyIcon)
    }

    internal val currencyIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.CurrencyRupee,
            contentDescription = null,
        )
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
}
