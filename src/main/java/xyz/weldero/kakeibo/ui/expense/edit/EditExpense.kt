/*
 * Renders a screen for editing an existing expense, driven by the uiState flow of
 * EditExpenseViewModel. On entry it asks the view model to load the expense for expenseId. It also
 * listens for one-shot events, so a NavigateBack event passes its message to navigateToDashboard.
 * Edits to the date, description, category and keypad are sent to view model callbacks, and the
 * screen then redraws from the new state. While the expense loads, skeleton placeholders take the
 * place of the form rows and the keypad.
 */
package xyz.weldero.kakeibo.ui.expense.edit

import android.app.DatePickerDialog
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.androidx.compose.koinViewModel
import java.time.LocalDate
import java.util.Calendar
import xyz.weldero.kakeibo.ui.expense.components.ActionButtons
import xyz.weldero.kakeibo.ui.expense.components.AmountRow
import xyz.weldero.kakeibo.ui.expense.components.DatePickerRow
import xyz.weldero.kakeibo.ui.expense.components.DescriptionRow
import xyz.weldero.kakeibo.ui.expense.components.ExpensePickerBottomSheet
import xyz.weldero.kakeibo.ui.expense.components.SimpleKeypad
import xyz.weldero.kakeibo.ui.theme.adaptiveGradient
import xyz.weldero.kakeibo.ui.util.skeleton.AnimatedSineWaveDivider
import xyz.weldero.kakeibo.ui.util.skeleton.DescriptionSkeleton
import xyz.weldero.kakeibo.ui.util.skeleton.KeypadSkeleton

@Composable
fun EditExpense(
    padding: PaddingValues,
    onCancel: () -> Unit,
    navigateToDashboard: (message: String) -> Unit,
    editViewModel: EditExpenseViewModel = koinViewModel(),
    expenseId: String,
) {
    // The Context is read here during composition because the platform DatePickerDialog opened
    // from the date row needs one, and openDatePicker runs outside composition.
    val context = LocalContext.current
    val uiState by editViewModel.uiState.collectAsStateWithLifecycle()
    val amountStyle = MaterialTheme.typography.bodyLarge.copy(fontSize = 18.sp, fontWeight = FontWeight.Medium)

    // Keyed on expenseId, so recompositions with the same id do not reload, while a different id
    // passed to this composable restarts the effect and loads that expense.
    LaunchedEffect(expenseId) {
        editViewModel.loadExpenseById(expenseId)
    }

    // Keyed on Unit, so the collector starts once and stays active until the composable leaves
    // composition, which cancels the coroutine.
    LaunchedEffect(Unit) {
        editViewModel.uiEvent.collect { event ->
            when (event) {
                is EditExpenseEvent.NavigateBack -> {
                    navigateToDashboard(event.message)
                }
            }
        }
    }

    Column(
        Modifier
            .fillMaxWidth()
            .background(adaptiveGradient())
            .padding(padding)
            .padding(8.dp), verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The weighted spacer takes up the free height, which pushes the Surface to the bottom of
        // the screen and leaves the gradient showing above it.
        Spacer(Modifier.weight(1f))

        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp)) {
            Column(
                Modifier
                    .weight(1f)
                    .padding(16.dp), verticalArrangement = Arrangement.spacedBy(18.dp)
            ) {
                // While loading, a single skeleton takes the place of the title, date, description
                // and amount rows. The dividers below are still drawn.
                if (uiState.isLoading) {
                    DescriptionSkeleton()
                } else {
                    Text(
                        "Edit Expense",
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodyLarge
                    )

                    DatePickerRow(
                        date = uiState.date,
                        { openDatePicker(context, editViewModel) },
                        textStyle = MaterialTheme.typography.bodyMedium,
                        error = uiState.dateError,
                    )

                    // The category icon sits in the description row, and tapping it sends
                    // onCategoryPickerClick to the view model. The view model owns whether the
                    // bottom sheet is shown.
                    DescriptionRow(
                        uiState.description,
                        editViewModel::onDescriptionChange,
                        uiState.category.iconRes,
                        editViewModel::onCategoryPickerClick,
                        uiState.descriptionError,
                    )

                    AmountRow(
                        state = uiState.calculatorState,
                        textStyle = amountStyle,
                        error = uiState.amountError,
                    )
                }

                AnimatedSineWaveDivider(Modifier, 0.dp, color = MaterialTheme.colorScheme.onSurface)
                // The keypad reads calculatorState and reports both state changes and computed
                // results back to the view model. The AmountRow above shows that same state.
                if (uiState.isLoading) {
                    KeypadSkeleton()
                } else {
                    SimpleKeypad(
                        uiState.calculatorState,
                        editViewModel::onCalculatorStateChange,
                        editViewModel::onCalculatorResult
                    )
                }
                AnimatedSineWaveDivider(Modifier, 0.dp, color = MaterialTheme.colorScheme.onSurface)

                // Update is enabled only when all four checks pass. Zero counts as a valid amount,
                // so with amount 0, a changed, non-empty description and no save in progress, the
                // button is enabled.
                val isEnableUpdate =
                    uiState.hasChanges && !uiState.isSaving && uiState.description.isNotEmpty() && uiState.amount >= 0

                ActionButtons(
                    isEnableUpdate,
                    onCancel,
                    { editViewModel.onUpdateClick() },
                    uiState.isSaving,
                    "Update",
                )
            }
        }

        // The sheet stays on screen while showSheet is true. Both selecting a category and
        // dismissing the sheet go back to the view model, which decides the next state.
        if (uiState.showSheet) {
            ExpensePickerBottomSheet(
                selectedCategory = uiState.category.id,
                onCategorySelected = editViewModel::onCategorySelected,
                onDismiss = editViewModel::onDismissSheet
            )
        }
    }
}

/**
 * The dialog starts at today's date from the device calendar, not at the date currently stored for
 * the expense.
 */
private fun openDatePicker(context: Context, viewModel: EditExpenseViewModel) {
    val calendar = Calendar.getInstance()
    DatePickerDialog(
        context, { _, year, month, day ->
            val picked = LocalDate.of(year, month + 1, day)
            viewModel.onDateChange(picked)
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)
    ).show()
}
