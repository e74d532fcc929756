/*
 * Tests the chart in three ways. The first feeds a ChartViewModel rows written straight into the
 * Koin ExpenseDao and checks last month's category totals. The second drives the launched app from
 * a chart legend tap to a category-filtered home list. The third steps adjustDate through every
 * TimePeriod to check that it never moves past today. Before each test, setUp swaps in the test
 * WorkManager and clears preferences. After each test, tearDown closes any launched screen and
 * stops Koin.
 */
package xyz.weldero.kakeibo.chart

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import xyz.weldero.kakeibo.ScreenDriver
import xyz.weldero.kakeibo.data.database.ExpenseDao
import xyz.weldero.kakeibo.data.database.ExpenseEntity
import xyz.weldero.kakeibo.data.preferences.UserPreferences
import xyz.weldero.kakeibo.domain.expense.ExpenseCategory
import xyz.weldero.kakeibo.domain.expense.ExpenseCategory.FOOD_DRINKS
import xyz.weldero.kakeibo.domain.expense.ExpenseCategory.HEALTH
import xyz.weldero.kakeibo.domain.expense.ExpenseCategory.TRANSPORT
import xyz.weldero.kakeibo.domain.model.CategoryWiseExpense
import xyz.weldero.kakeibo.domain.model.ExpenseSyncStatus
import xyz.weldero.kakeibo.eventually
import xyz.weldero.kakeibo.logInNewAccount
import xyz.weldero.kakeibo.ui.chart.ChartViewModel
import xyz.weldero.kakeibo.ui.chart.TimePeriod
import xyz.weldero.kakeibo.ui.chart.TimeUiState
import xyz.weldero.kakeibo.useTestWorkManager
import java.time.LocalDate
import java.time.YearMonth
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class ChartTest {
    /**
     * A getter, not a stored value, so each access reads GlobalContext afresh and never holds a
     * container that an earlier test's stopKoin has ended.
     */
    private val koin get() = GlobalContext.get()

    @Before fun setUp() {
        useTestWorkManager()
        // Cleared preferences give the chart its default period. ExpenseStoreTest shows that
        // default to be TimePeriod.MONTHLY, which the first test's single previous step relies on.
        runBlocking { koin.get<UserPreferences>().clearAllPreferences() }
    }

    /**
     * Only the legend test launches a screen, so this stays null elsewhere, and tearDown closes it
     * only when set.
     */
    private var screen: ScreenDriver? = null

    @After fun tearDown() {
        screen?.close()
        stopKoin()
    }

    /** PENDING, so the real-time pass (no cloud copy here) keeps the rows. */
    private fun store(vararg rows: Triple<ExpenseCategory, Long, LocalDate>, state: ExpenseSyncStatus = ExpenseSyncStatus.PENDING) =
        runBlocking {
            // Each triple becomes a row with a fresh random id and the category's id. Its
            // description is the enum constant's name, which is the text the legend test later
            // looks for. The date is stored as an epoch day.
            rows.forEach { (category, amount, date) ->
                koin.get<ExpenseDao>().insertExpense(
                    ExpenseEntity(UUID.randomUUID().toString(), amount, category.id, "$category", date.toEpochDay(), syncState = state.id)
                )
            }
        }

    /** Last month's totals per category, largest first: both ends of the month count, its neighbours and deleted rows don't. */
    @Test fun totalsOfTheChosenMonth() {
        // The calendar month before today. If today is in March, the range runs from 1 February to
        // 28 or 29 February.
        val month = YearMonth.now().minusMonths(1)
        // FOOD_DRINKS sits on both edge days (100 + 50 = 150), and TRANSPORT has 300 inside the
        // month. The two HEALTH rows fall one day outside each edge and must not appear.
        store(
            Triple(FOOD_DRINKS, 100, month.atDay(1)), Triple(FOOD_DRINKS, 50, month.atEndOfMonth()),
            Triple(TRANSPORT, 300, month.atDay(2)),
            Triple(HEALTH, 999, month.atDay(1).minusDays(1)), Triple(HEALTH, 999, month.atEndOfMonth().plusDays(1))
        )
        // A DELETED TRANSPORT row inside the month. If it were counted, TRANSPORT would read 1299
        // instead of 300.
        store(Triple(TRANSPORT, 999, month.atDay(3)), state = ExpenseSyncStatus.DELETED)
        val vm = koin.get<ChartViewModel>()
        // An empty collector in the ViewModel's own scope keeps chartUiState collected while the
        // test polls its value.
        vm.viewModelScope.launch { vm.chartUiState.collect {} }

        // With the monthly default, one previous step moves from the current month to the month
        // built above.
        vm.onPreviousClicked()
        eventually("last month's totals") {
            // Equality on the list also checks order: TRANSPORT 300.0 comes before FOOD_DRINKS
            // 150.0, and there is no HEALTH entry.
            vm.chartUiState.value.categoryTotals ==
                listOf(CategoryWiseExpense(TRANSPORT.id, 300.0), CategoryWiseExpense(FOOD_DRINKS.id, 150.0))
        }
    }

    /** A tap on a legend row of the chart opens home showing that category's expenses alone. */
    @Test fun legendClickOpensHomeFilteredToItsCategory() {
        logInNewAccount()
        store(Triple(FOOD_DRINKS, 100, LocalDate.now()), Triple(TRANSPORT, 40, LocalDate.now()))
        val screen = ScreenDriver.launch().also { this.screen = it }
        // Home lists rows by description, so waiting for "TRANSPORT" confirms that both stored
        // rows have loaded before navigating.
        screen.waitFor("TRANSPORT")

        screen.click("Chart")
        screen.waitFor("Total")
        // The legend label is tapped, but the filtered list is then checked by the stored
        // description "FOOD_DRINKS" and by the absence of "TRANSPORT".
        screen.click("Food & Drinks")
        screen.waitFor("Add Expense")
        screen.waitFor("FOOD_DRINKS")
        assertFalse(screen.has("TRANSPORT"))
    }

    /** Forward steps stop at today's day, month and year; backward steps move one unit, which the next step undoes. */
    @Test fun adjustDateNeverPassesToday() {
        val vm = koin.get<ChartViewModel>()
        // For each period the test starts from a default TimeUiState. A forward step must return
        // it unchanged, a backward step must change it, and a forward step from there must restore
        // it. In daily mode, for example, today goes back to yesterday and then forward to today
        // again.
        for (period in TimePeriod.entries) {
            val current = TimeUiState(selectedPeriod = period)
            assertEquals(period.name, current, vm.adjustDate(current, true))
            val previous = vm.adjustDate(current, false)
            assertNotEquals(period.name, current, previous)
            assertEquals(period.name, current, vm.adjustDate(previous, true))
        }
    }
}
