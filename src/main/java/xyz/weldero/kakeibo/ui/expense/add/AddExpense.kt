/*
 * Renders the add-expense form as a Compose screen driven by the uiState flow of
 * AddExpenseViewModel. A top card lists tappable suggestions built from state.expenses, and an
 * input card holds the date, description, category, amount, keypad and save/cancel buttons. Each
 * user action calls a view model handler, and the updated state recomposes the screen. A separate
 * one-shot event stream, collected in a launched effect, triggers navigation to the dashboard.
 * While state.isLoading is true, skeletons stand in for the form rows and keypad, and the category
 * bottom sheet appears only while state.showSheet is true.
 */
package xyz.weldero.kakeibo.ui.expense.add

import android.app.DatePickerDialog
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.androidx.compose.koinViewModel
import xyz.weldero.kakeibo.domain.expense.ExpenseCategory
import xyz.weldero.kakeibo.ui.expense.components.ActionButtons
import xyz.weldero.kakeibo.ui.expense.components.AmountRow
import xyz.weldero.kakeibo.ui.expense.components.DatePickerRow
import xyz.weldero.kakeibo.ui.expense.components.DescriptionRow
import xyz.weldero.kakeibo.ui.expense.components.ExpensePickerBottomSheet
import xyz.weldero.kakeibo.ui.expense.components.SimpleKeypad
import xyz.weldero.kakeibo.ui.theme.adaptiveGradient
import xyz.weldero.kakeibo.ui.theme.getCardBackgroundColor
import xyz.weldero.kakeibo.ui.util.skeleton.AnimatedSineWaveDivider
import xyz.weldero.kakeibo.ui.util.skeleton.DescriptionSkeleton
import xyz.weldero.kakeibo.ui.util.skeleton.KeypadSkeleton
import java.time.LocalDate
import java.util.Calendar

val composableMaxHeight = 40.dp
/**
 * padding comes from the enclosing scaffold, onCancel goes straight to the cancel button, and
 * navigateToDashboard receives the message carried by the navigation event; the view model
 * defaults to an instance resolved through Koin, so a caller can pass its own instead.
 */
@Composable
fun AddExpenseScreen(
    padding: PaddingValues,
    onCancel: () -> Unit,
    navigateToDashboard : (String) -> Unit,
    addViewModel: AddExpenseViewModel = koinViewModel(),
){
    val context = LocalContext.current
    // The delegated state is re-read on every recomposition, and lifecycle-aware collection pauses
    // while the screen's lifecycle is below STARTED.
    val state by addViewModel.uiState.collectAsStateWithLifecycle()

    // Shows a date picker dialog and passes the chosen date to the view model
    fun openDatePicker(context: Context, viewModel: AddExpenseViewModel) {
        // The dialog's initial selection comes from the device calendar, so it opens on today's
        // date rather than on the date already held in state.date.
        val calendar = Calendar.getInstance()

        // The dialog reports months zero-based while LocalDate expects one-based months, so March
        // arrives as month 2 and is turned into LocalDate.of(year, 3, day) before reaching
        // onDateChange.
        val picker = DatePickerDialog(
            context,
            { _, year, month, day ->
                // Convert to LocalDate
                val newDate = LocalDate.of(year, month + 1, day)
                viewModel.onDateChange(newDate)
            },
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        )

        // The dialog returns at once; the chosen date reaches the view model only later, through
        // the callback above.
        picker.show()
    }

    // Listen UI Event (side effects)
    LaunchedEffect(Unit) {
        // Keying the effect on Unit starts collection once when the screen enters composition and
        // cancels it when the screen leaves, so recompositions neither restart nor duplicate the
        // collector.
        addViewModel.uiEvent.collect { event ->
            when (event) {

                is AddExpenseEvent.NavigateBack -> {
                    // The event's message is forwarded to the caller, which decides how to show it
                    // on the dashboard.
                    navigateToDashboard(event.message)
                }
            }
        }
    }

    // This style is passed positionally to AmountRow as its second argument.
    val amountStyle = MaterialTheme.typography.bodyLarge.copy(
        fontSize = 18.sp,
        fontWeight = FontWeight.Medium
    )

    // Main UI
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(adaptiveGradient())
            .padding(padding)
            .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start // Left align
    ) {
        // Suggest Expense Screen
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            color = getCardBackgroundColor(),
            tonalElevation = 4.dp,
            shape = RoundedCornerShape(16.dp)
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Top title
                Text("Suggestion", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyLarge)

                // With no suggestions, a centered placeholder fills the rest of the weighted
                // suggestion card.
                if (state.expenses.isEmpty()) {
                    Box(
                        Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        Text("Currently no suggestion")
                    }

                } else {
                    // The single item wraps one FlowRow, so the suggestion chips wrap onto new
                    // lines and the whole wrapped block scrolls inside the card's weighted height.
                    LazyColumn {
                        item {
                            FlowRow(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalArrangement = Arrangement.spacedBy(6.dp)
                            ) {
                                state.expenses.forEach { recent ->
                                    Surface(
                                        modifier = Modifier.clickable {
                                            // A tap prefills the form from the suggestion: a null
                                            // description becomes an empty string, the category is
                                            // resolved from categoryID through
                                            // ExpenseCategory.fromId, and the amount is passed
                                            // unchanged.
                                            addViewModel.onSuggestionClick(
                                                recent.description ?: "",
                                                ExpenseCategory.fromId(recent.categoryID),
                                                recent.amount
                                            )
                                        },
                                        shape = RoundedCornerShape(16.dp),
                                        color = getCardBackgroundColor(),
                                    ) {
                                        // The chip label uses fixed white text whatever the theme,
                                        // on the same card background color as the surrounding
                                        // card.
                                        Text(
                                            text = recent.description ?: "",
                                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                                            color = Color.White
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Expense Input Card
        Surface(
            modifier = Modifier
                .fillMaxWidth(),
            shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp)
        ) {
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
                horizontalAlignment = Alignment.Start
            ) {

                // During loading, one skeleton replaces the title, date, description and amount
                // rows together.
                if(state.isLoading){
                    DescriptionSkeleton()
                }
                else{
                    // Top title
                    Text("Add Expense", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyLarge)

                    // DatePicker
                    DatePickerRow(
                        date = state.date,
                        onPickDate = { openDatePicker(context, addViewModel) },
                        textStyle = MaterialTheme.typography.bodyMedium,
                        error = state.dateError
                    )

                    // Description + Category Picker
                    DescriptionRow(
                        description = state.description,
                        onDescriptionChange = addViewModel::onDescriptionChange,
                        categoryIcon = state.category.iconRes,
                        onCategoryClick = addViewModel::onCategoryPickerClick,
                        error = state.descriptionError
                    )

                    // Amount input row
                    AmountRow(
                        state = state.calculatorState,
                        amountStyle,
                        error = state.amountError,
                    )
                }

                // The dividers are drawn in both the loading and the loaded state, so the card
                // keeps its layout while the skeletons are shown.
                AnimatedSineWaveDivider(
                    verticalPadding = 0.dp,
                    color = MaterialTheme.colorScheme.onSurface
                )

                if(state.isLoading){
                    KeypadSkeleton()
                }
                else{
                    // The keypad and AmountRow share state.calculatorState: key presses go to
                    // onCalculatorStateChange, which updates the amount shown above, and onResult
                    // passes the evaluated value back to the view model.
                    SimpleKeypad(
                        state = state.calculatorState,
                        onStateChange = addViewModel::onCalculatorStateChange,
                        onResult = addViewModel::onCalculatorResult
                    )
                }


                AnimatedSineWaveDivider(
                    verticalPadding = 0.dp,
                    color = MaterialTheme.colorScheme.onSurface
                )

                // Actions
                ActionButtons(
                    enabled = !state.isSaving && state.description.isNotEmpty(),
                    isSaving = state.isSaving,
                    onCancel = onCancel,
                    onPrimaryAction = {
                        addViewModel.onSaveClick()
                    },
                    primaryText = "Save"
                )

            }
        }
        // Bottom sheet
        if (state.showSheet) {
            // The sheet is composed only while showSheet is true; it shows the current category id
            // as selected and reports a pick or a dismissal to the view model, which controls when
            // the flag is cleared.
            ExpensePickerBottomSheet(
                selectedCategory = state.category.id,
                onCategorySelected = addViewModel::onCategorySelected,
                onDismiss = addViewModel::onDismissSheet
            )
        }

    }
}
