/*
 * Import state: the parsed expenses and whether the dialog shows; by default the list is empty and
 * the dialog hidden.
 */
package xyz.weldero.kakeibo.ui.settings

import xyz.weldero.kakeibo.data.database.ExpenseEntity

data class ImportUiState(
    val parsedExpenses: List<ExpenseEntity> = emptyList(),
    val showImportDialog: Boolean = false,
)
