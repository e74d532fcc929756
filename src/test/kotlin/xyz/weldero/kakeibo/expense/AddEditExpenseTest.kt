/*
 * Tests adding and editing an expense. It drives Koin's AddExpenseViewModel and
 * EditExpenseViewModel through their handlers, gathers their uiEvent flows into lists, and reads
 * the stored rows back through ExpenseRepository. One test wraps the repository so that saves
 * throw, and checks that both forms stay put. The keypad is tested on handleKeyPress alone, folded
 * one key at a time over a CalculatorState. One test launches the whole app and looks for the
 * focused description field's dark cursor pixels. Each test starts with cleared preferences and
 * ends by stopping Koin.
 */
package xyz.weldero.kakeibo.expense

import android.database.sqlite.SQLiteFullException
import android.graphics.Color
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import xyz.weldero.kakeibo.ScreenDriver
import xyz.weldero.kakeibo.data.database.ExpenseEntity
import xyz.weldero.kakeibo.data.preferences.UserPreferences
import xyz.weldero.kakeibo.data.repository.ExpenseRepository
import xyz.weldero.kakeibo.domain.expense.ExpenseCategory
import xyz.weldero.kakeibo.domain.model.ExpenseSyncStatus
import xyz.weldero.kakeibo.eventually
import xyz.weldero.kakeibo.logInNewAccount
import xyz.weldero.kakeibo.ui.expense.add.AddExpenseEvent
import xyz.weldero.kakeibo.ui.expense.add.AddExpenseViewModel
import xyz.weldero.kakeibo.ui.expense.components.CalculatorState
import xyz.weldero.kakeibo.ui.expense.components.handleKeyPress
import xyz.weldero.kakeibo.ui.expense.edit.EditExpenseEvent
import xyz.weldero.kakeibo.ui.expense.edit.EditExpenseViewModel
import xyz.weldero.kakeibo.useTestWorkManager
import java.math.BigDecimal
import java.time.LocalDate
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class AddEditExpenseTest {
    private val koin get() = GlobalContext.get()
    /**
     * Resolved on every access, like koin, so a test never keeps a repository from an earlier
     * test's Koin graph.
     */
    private val repo get() = koin.get<ExpenseRepository>()

    @Before fun setUp() = runBlocking { koin.get<UserPreferences>().clearAllPreferences() }

    @After fun tearDown() { stopKoin() }

    /**
     * Stores a SYNCED row dated yesterday with timestamps of 1 and returns the same entity. The
     * yesterday date lets the add test tell the new row's date (today) apart from the seed's.
     */
    private fun seed(description: String, amount: Long, category: ExpenseCategory) =
        ExpenseEntity(UUID.randomUUID().toString(), amount, category.id, description,
            LocalDate.now().minusDays(1).toEpochDay(), 1L, 1L, ExpenseSyncStatus.SYNCED.id)
            .also { runBlocking { repo.addExpense(it) } }

    /** One-character keys typed in order on the keypad, starting from [from]. */
    private fun keys(from: CalculatorState, keys: String, onResult: (BigDecimal) -> Unit = {}) =
        keys.fold(from) { s, k -> handleKeyPress(s, k.toString(), onResult) }

    @Test fun addTakesSuggestionAndSavesPending() {
        // The default category is set before the ViewModel is created. The wait below then
        // confirms the form starts on HEALTH before the suggestion overrides it.
        runBlocking { koin.get<UserPreferences>().setDefaultExpenseCategory(ExpenseCategory.HEALTH.id) }
        val seeded = seed("Bus ticket", 120, ExpenseCategory.TRANSPORT)
        val vm = koin.get<AddExpenseViewModel>()
        val events = mutableListOf<AddExpenseEvent>()
        vm.viewModelScope.launch { vm.uiEvent.collect { events += it } }
        eventually("default category and suggestions") {
            // Suggestions come from stored rows, so the seeded row must show up in the form's
            // expense list before it can be clicked.
            vm.uiState.value.category == ExpenseCategory.HEALTH && vm.uiState.value.expenses.any { it.id == seeded.id }
        }

        // Taking the suggestion fills in its description, TRANSPORT and 120. The keys "+5=" typed
        // next continue from that amount: 120 + 5 = 125.
        vm.onSuggestionClick(seeded.description!!, ExpenseCategory.TRANSPORT, 120)
        // The keypad goes on from the suggested amount.
        vm.onCalculatorStateChange(keys(vm.uiState.value.calculatorState, "+5=", vm::onCalculatorResult))
        vm.onSaveClick()

        eventually("saved") { events.isNotEmpty() }
        // The success message is the description followed by " Added !!!", here "Bus ticket Added
        // !!!". It arrives as the only event, a NavigateBack.
        assertEquals(AddExpenseEvent.NavigateBack("${seeded.description} Added !!!"), events.single())
        // The new row is singled out by sharing the seed's description while having a different
        // id. single also fails if the save wrote more than one such row.
        val saved = runBlocking { repo.getAllExpensesSyncForRealtime() }.single { it.description == seeded.description && it.id != seeded.id }
        assertEquals(125L, saved.amount)
        assertEquals(ExpenseCategory.TRANSPORT.id, saved.categoryID)
        // The saved date is today, the form's default, even though the suggestion came from
        // yesterday's row.
        assertEquals(LocalDate.now().toEpochDay(), saved.expenseDate)
        assertEquals(ExpenseSyncStatus.PENDING.id, saved.syncState)
    }

    @Test fun editLoadsAndUpdatesAsEdited() {
        val seeded = seed("Groceries", 300, ExpenseCategory.FOOD_DRINKS)
        val vm = koin.get<EditExpenseViewModel>()
        val events = mutableListOf<EditExpenseEvent>()
        vm.viewModelScope.launch { vm.uiEvent.collect { events += it } }
        // Loading is asynchronous. The wait below needs both the matching id and isLoading cleared
        // before the fields are read.
        vm.loadExpenseById(seeded.id)
        eventually("loaded") { vm.uiState.value.id == seeded.id && !vm.uiState.value.isLoading }
        with(vm.uiState.value) {
            // The fields are compared as one list. The keypad expression starts as the stored
            // amount written as text, "300".
            assertEquals(listOf("Groceries", 300L, ExpenseCategory.FOOD_DRINKS, LocalDate.now().minusDays(1), "300"),
                listOf(description, amount, category, date, calculatorState.expression))
            assertFalse(hasChanges)
        }

        // Changing only the category is enough to set hasChanges. The update keeps amount 300 and
        // marks the row EDITED, not PENDING.
        vm.onCategorySelected(ExpenseCategory.PETS)
        assertTrue(vm.uiState.value.hasChanges)
        vm.onUpdateClick()

        eventually("updated") { events.isNotEmpty() }
        assertEquals(EditExpenseEvent.NavigateBack("Groceries Updated !!!"), events.single())
        val updated = runBlocking { repo.getExpenseById(seeded.id) }!!
        assertEquals(ExpenseCategory.PETS.id, updated.categoryID)
        assertEquals(300L, updated.amount)
        assertEquals(ExpenseSyncStatus.EDITED.id, updated.syncState)
    }

    /** A save the store refuses keeps the add and edit forms open, with nothing announced as saved. */
    @Test fun failedSaveStaysOnTheForm() {
        val seeded = seed("Groceries", 300, ExpenseCategory.FOOD_DRINKS)
        // Interface delegation forwards every call except the two overrides to the Koin
        // repository. Loading and suggestions still read real rows, while both saves throw
        // SQLiteFullException.
        val failing = object : ExpenseRepository by repo {
            override suspend fun addExpense(expense: ExpenseEntity) = throw SQLiteFullException()
            override suspend fun updateExpense(expense: ExpenseEntity) = throw SQLiteFullException()
        }
        // The second constructor argument is resolved from Koin by its expected type.
        val add = AddExpenseViewModel(failing, koin.get())
        val edit = EditExpenseViewModel(failing)
        val events = mutableListOf<Any>()
        add.viewModelScope.launch { add.uiEvent.collect { events += it } }
        edit.viewModelScope.launch { edit.uiEvent.collect { events += it } }
        // The edit form must have its row loaded before the category change, or onUpdateClick
        // would have nothing to update.
        edit.loadExpenseById(seeded.id)
        eventually("loaded") { edit.uiState.value.id == seeded.id && !edit.uiState.value.isLoading }

        add.onSuggestionClick("Tea", ExpenseCategory.FOOD_DRINKS, 40)
        add.onSaveClick()
        edit.onCategorySelected(ExpenseCategory.PETS)
        edit.onUpdateClick()
        // Idles the main looper so that work queued on it by the four calls above runs before
        // anything is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<Any>(), events)
        // Both ViewModels must have cleared isSaving after the failure, and neither sent a
        // NavigateBack.
        assertFalse(add.uiState.value.isSaving || edit.uiState.value.isSaving)
        // The input survives the failed saves: the add form still holds "Tea" and the edit form
        // still holds PETS.
        assertEquals("Tea" to ExpenseCategory.PETS, add.uiState.value.description to edit.uiState.value.category)
    }

    /** The description field draws its (black) cursor once it has focus. */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) @Config(qualifiers = "w411dp-h891dp")
    fun descriptionShowsItsCursorWhenFocused() {
        // The NATIVE graphics mode makes Robolectric render real pixels for bitmap(), and the
        // qualifiers fix the window at 411 by 891 dp.
        useTestWorkManager()
        logInNewAccount()
        val screen = ScreenDriver.launch()
        try {
            screen.click("Add Expense")
            screen.waitFor("Description")
            // Tells the view tree that its window has gained focus before the field asks for focus
            // itself.
            screen.activity.window.decorView.dispatchWindowFocusChanged(true)
            // The description field is taken as the first semantics node that offers SetText.
            val field = screen.nodes().first { it.config.getOrNull(SemanticsActions.SetText) != null }
            field.config[SemanticsActions.RequestFocus].action!!.invoke()
            // Waits 100 ms of UI time after the focus request before the screenshot is taken.
            screen.idle(100)
            val shot = screen.bitmap()
            val box = field.boundsInWindow
            // Counts the nearly black pixels (luminance below 0.05) inside the field's bounds,
            // truncated to whole pixels. Any count above zero passes, and the count goes into the
            // failure message.
            val dark = (box.left.toInt() until box.right.toInt()).sumOf { x ->
                (box.top.toInt() until box.bottom.toInt()).count { y -> Color.luminance(shot.getPixel(x, y)) < 0.05f }
            }
            assertTrue("cursor pixels: $dark", dark > 0)
        } finally {
            screen.close()
        }
    }

    @Test fun keypadRules() {
        val results = mutableListOf<BigDecimal>()
        // Typing "12+3" keeps that exact expression and reports 15.
        val typed = keys(CalculatorState(), "12+3") { results += it }
        assertEquals("12+3", typed.expression)
        // compareTo ignores BigDecimal scale, so 15 and 15.0 both pass. assertEquals would fail on
        // a scale mismatch.
        assertEquals(0, BigDecimal(15).compareTo(typed.result))

        // AC resets everything and reports zero.
        assertEquals(CalculatorState(), handleKeyPress(typed, "AC") { results += it })
        // AC reports exactly BigDecimal.ZERO through the callback, and this check does depend on
        // scale.
        assertEquals(BigDecimal.ZERO, results.last())
        // C drops one character and recalculates.
        assertEquals(0, BigDecimal(12).compareTo(keys(typed, "C").result))
        assertEquals("12+", keys(typed, "C").expression)
        // A dot after an operator gets a leading zero; a second dot in one number is ignored.
        assertEquals("12+0.", keys(typed, "C..").expression)
        assertEquals("12+3.5", keys(typed, ".5.").expression)
        // A new operator replaces the trailing one.
        assertEquals("12+3-", keys(typed, "+-").expression)
        // "=" shows the result; an operator goes on from it, a digit starts afresh.
        val equal = keys(typed, "=")
        assertEquals("15", equal.expression)
        assertTrue(equal.lastWasEqual)
        assertEquals("15+", keys(equal, "+").expression)
        assertEquals("7", keys(equal, "7").expression)
        // From the "15" shown after "=", the keys "+5=" give 15 + 5 = 20, whereas a bare digit
        // such as "7" replaced the expression.
        assertEquals("20", keys(equal, "+5=").expression)
    }

    @Test fun validationShowsAllThreeErrors() {
        val vm = koin.get<AddExpenseViewModel>()
        // A blank description, an untouched amount and tomorrow's date are given together, so one
        // save attempt must report all three errors at once.
        vm.onDescriptionChange("  ")
        vm.onDateChange(LocalDate.now().plusDays(1))
        vm.onSaveClick()

        // The wait is on dateError alone, but the block below then requires the other two errors
        // as well.
        eventually("validated") { vm.uiState.value.dateError != null }
        with(vm.uiState.value) {
            assertEquals("Description cannot be empty", descriptionError)
            assertEquals("Amount must be greater than 0", amountError)
            assertEquals("Date cannot be in the future", dateError)
            assertFalse(isSaving)
        }
        // The refused save must not have stored any row with the blank description.
        assertTrue(runBlocking { repo.getAllExpensesSyncForRealtime() }.none { it.description == "  " })
    }
}
