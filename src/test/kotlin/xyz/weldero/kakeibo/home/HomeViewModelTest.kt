/*
 * Tests HomeViewModel against a fixed set of five expenses in March and April 2024, stored as
 * PENDING. It covers grouping by day, month and year with totals, search, the legend filter,
 * exclusion of future dates, and delete with undo. It also checks that a new ViewModel comes up in
 * the saved view mode. setUp clears preferences before seeding, so every test starts in the
 * default mode and calls loaded() to wait until all rows are in.
 */
package xyz.weldero.kakeibo.home

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import xyz.weldero.kakeibo.data.database.ExpenseEntity
import xyz.weldero.kakeibo.data.preferences.UserPreferences
import xyz.weldero.kakeibo.data.repository.ExpenseRepository
import xyz.weldero.kakeibo.domain.expense.ExpenseCategory
import xyz.weldero.kakeibo.domain.expense.ExpenseCategory.FOOD_DRINKS
import xyz.weldero.kakeibo.domain.expense.ExpenseCategory.HOUSING
import xyz.weldero.kakeibo.domain.expense.ExpenseCategory.TRANSPORT
import xyz.weldero.kakeibo.domain.model.ExpenseSyncStatus
import xyz.weldero.kakeibo.domain.model.ViewMode
import xyz.weldero.kakeibo.eventually
import xyz.weldero.kakeibo.ui.expense.home.HomeEvent
import xyz.weldero.kakeibo.ui.expense.home.HomeViewModel
import xyz.weldero.kakeibo.useTestWorkManager
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter

@RunWith(RobolectricTestRunner::class)
class HomeViewModelTest {
    private val koin get() = GlobalContext.get()
    /**
     * A fixed month keeps the seeded dates and totals independent of today. Only rows added during
     * a test are dated relative to now.
     */
    private val march = YearMonth.of(2024, 3)

    @Before fun setUp() {
        useTestWorkManager()
        runBlocking {
            koin.get<UserPreferences>().clearAllPreferences()
            // PENDING, so the real-time pass (no cloud copy here) keeps the rows.
            listOf(
                ExpenseEntity("lunch", 100, FOOD_DRINKS.id, "Lunch", march.atDay(5).toEpochDay()),
                ExpenseEntity("bus", 200, TRANSPORT.id, "Food truck fuel", march.atDay(20).toEpochDay()),
                ExpenseEntity("tea", 50, FOOD_DRINKS.id, "Tea", march.atDay(20).toEpochDay()),
                ExpenseEntity("none", 999, HOUSING.id, null, march.atDay(21).toEpochDay()),
                ExpenseEntity("rent", 1000, HOUSING.id, "Rent", LocalDate.of(2024, 4, 1).toEpochDay()),
            ).forEach { koin.get<ExpenseRepository>().addExpense(it.copy(syncState = ExpenseSyncStatus.PENDING.id)) }
        }
    }

    @After fun tearDown() { stopKoin() }

    /**
     * Waits for at least the five seeded rows and for loading to finish. Tests that add rows later
     * wait for them separately.
     */
    private fun loaded(): HomeViewModel = koin.get<HomeViewModel>().also { vm ->
        eventually("expenses") { vm.homeState.value.allExpenses.size >= 5 && !vm.homeState.value.isLoading }
    }

    /** DataStore runs the edit's transform on the caller's main thread, so the looper is idled. */
    private fun modeSaved(mode: ViewMode) =
        eventually("mode saved") { runBlocking { koin.get<UserPreferences>().timeFilterMode.first() } == mode }

    /**
     * Pairs each group's label with its total. The labels are ISO dates in day and month modes and
     * "MMMM yyyy" month names in year mode.
     */
    private fun HomeViewModel.groups() = homeState.value.dayGroups.map { it.date to it.totalAmount }
    /**
     * Sorted so the check ignores group and row order.
     */
    private fun HomeViewModel.ids() = homeState.value.dayGroups.flatMap { g -> g.expenses.map { it.id } }.sorted()

    @Test fun listsByModeAndKeepsTheMode() {
        val vm = loaded()
        vm.onMonthChange(march)
        // March groups run newest first: 21 March has 999, 20 March has 200 + 50 = 250, and 5
        // March has 100.
        assertEquals(listOf("2024-03-21" to 999L, "2024-03-20" to 250L, "2024-03-05" to 100L), vm.groups())

        vm.onViewModeChange(ViewMode.DAILY)
        vm.onDateChange(march.atDay(5))
        assertEquals(listOf("2024-03-05" to 100L), vm.groups())

        vm.onViewModeChange(ViewMode.YEARLY)
        vm.onYearChange(2024)
        // In year mode rows are grouped by month. April holds 1000, and March holds 100 + 200 + 50
        // + 999 = 1349.
        assertEquals(listOf("April 2024" to 1000L, "March 2024" to 1349L), vm.groups())

        // A new screen comes up in the saved mode, grouping this year's expenses by month.
        modeSaved(ViewMode.YEARLY)
        // A row dated today is added after the mode is stored, so the new ViewModel has six rows.
        // Only id, amount, syncState and date are set, and the rest keep their defaults.
        runBlocking { koin.get<ExpenseRepository>().addExpense(ExpenseEntity("now", 5, syncState = 1, expenseDate = LocalDate.now().toEpochDay())) }
        val next = koin.get<HomeViewModel>()
        eventually("saved mode and rows") { next.homeState.value.viewMode == ViewMode.YEARLY && next.homeState.value.allExpenses.size == 6 }
        // In the saved yearly mode, the new screen shows this year, which holds only today's row.
        // That gives a single group labelled with the current month.
        assertEquals(listOf(YearMonth.now().format(DateTimeFormatter.ofPattern("MMMM yyyy"))),
            next.homeState.value.dayGroups.map { it.date })
    }

    @Test fun searchMatchesDescriptionAmountOrCategory() {
        val vm = loaded()
        vm.onMonthChange(march)
        // "tea" matches only the Tea description. "999" matches an amount, and a padded upper-case
        // "TRANSPORT" matches the bus row's category.
        vm.onSearchQueryChange("tea")
        assertEquals(listOf("tea"), vm.ids())
        vm.onSearchQueryChange("999")
        assertEquals(listOf("none"), vm.ids())
        vm.onSearchQueryChange("  TRANSPORT ")
        assertEquals(listOf("bus"), vm.ids())
        vm.onSearchQueryChange("")
        // An empty query shows all four March rows. The April rent row is outside the chosen
        // month.
        assertEquals(listOf("bus", "lunch", "none", "tea"), vm.ids())
    }

    @Test fun deleteOffersUndoThatBringsTheRowBack() {
        val vm = loaded()
        vm.onMonthChange(march)
        val events = mutableListOf<HomeEvent>()
        vm.viewModelScope.launch { vm.uiEvent.collect { events += it } }

        vm.deleteExpense("tea")
        eventually("row gone and snackbar sent") { "tea" !in vm.ids() && events.isNotEmpty() }
        // The snackbar event carries the message, the action label and the deleted row's id for
        // the undo.
        assertEquals(HomeEvent.ShowSnackBar("Expense Deleted !!!", "Undo", "tea"), events.single())

        vm.undoDelete("tea")
        eventually("row back") { "tea" in vm.ids() }
    }

    /** Day groups newest first, no future days in month or year, CHART vs HOME query (months by date: above). */
    @Test fun groupingAndFilterRules() {
        val vm = loaded()
        vm.onMonthChange(march)
        // "food" matches the bus row through its description "Food truck fuel" and the lunch and
        // tea rows through their category. The groups are 20 March and 5 March.
        vm.onSearchQueryChange("food")
        assertEquals(listOf("2024-03-20", "2024-03-05"), vm.groups().map { it.first })
        assertEquals(listOf("bus", "lunch", "tea"), vm.ids())
        // A legend click matches the category key only, not the description.
        vm.onLegendClickedFromChartScreen(FOOD_DRINKS.key)
        assertEquals(listOf("lunch", "tea"), vm.ids())
        // Clearing the query also ends the legend filter. Otherwise the later SHOPPING row could
        // not appear in the daily list.
        vm.onSearchQueryChange("")

        val tomorrow = LocalDate.now().plusDays(1)
        // A SHOPPING row dated tomorrow is hidden in month and year views even when tomorrow falls
        // in the chosen month or year. It is shown in the day view for tomorrow itself.
        runBlocking { koin.get<ExpenseRepository>().addExpense(ExpenseEntity("soon", 7, ExpenseCategory.SHOPPING.id, expenseDate = tomorrow.toEpochDay(), syncState = 1)) }
        eventually("future row") { vm.homeState.value.allExpenses.any { it.id == "soon" } }
        vm.onMonthChange(YearMonth.from(tomorrow))
        assertFalse("soon" in vm.ids())
        vm.onViewModeChange(ViewMode.DAILY)
        vm.onDateChange(tomorrow)
        assertEquals(listOf("soon"), vm.ids())
        vm.onViewModeChange(ViewMode.YEARLY)
        vm.onYearChange(tomorrow.year)
        assertFalse("soon" in vm.ids())
    }
}
