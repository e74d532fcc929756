package xyz.weldero.kakeibo.data

import java.time.LocalDate
import kotlinx.coroutines.flow.first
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
import xyz.weldero.kakeibo.data.database.ExpenseDao
import xyz.weldero.kakeibo.data.database.ExpenseEntity
import xyz.weldero.kakeibo.data.preferences.UserPreferences
import xyz.weldero.kakeibo.data.repository.ExpenseRepository
import xyz.weldero.kakeibo.domain.expense.ExpenseCategory
import xyz.weldero.kakeibo.domain.model.ExpenseSyncStatus
import xyz.weldero.kakeibo.domain.model.ViewMode
import xyz.weldero.kakeibo.ui.chart.TimePeriod
import xyz.weldero.kakeibo.useTestWorkManager

/**
 * The storage rules the sync pass and the reminder rest on, through Koin's Room database and
 * DataStore. Category totals and import counts are tested through their screens (ChartTest,
 * SettingsTest).
 */
@RunWith(RobolectricTestRunner::class)
class ExpenseStoreTest {
    private val koin get() = GlobalContext.get()
    private val dao get() = koin.get<ExpenseDao>()

    /** Saving and deleting queue a sync pass; the test WorkManager keeps it from running. */
    @Before fun setUp() {
        useTestWorkManager()
    }

    @After fun tearDown() { stopKoin() }

    private fun row(id: String, state: ExpenseSyncStatus) =
        ExpenseEntity(id, 100, 102, id, LocalDate.now().toEpochDay(), 1L, 1L, state.id)

    /** The sync pass pushes from this list: new, edited and soft-deleted rows, never synced ones. */
    @Test fun pendingListHoldsEveryRowNotSynced() = runBlocking<Unit> {
        ExpenseSyncStatus.entries.forEach { dao.insertExpense(row(it.name, it)) }
        assertEquals(setOf("PENDING", "EDITED", "DELETED"), dao.getPendingExpenses().map { it.id }.toSet())
    }

    /** A deleted row leaves the list and today's count but stays, stamped, for the sync pass until undone. */
    @Test fun softDeleteHidesTheRowUntilUndone() = runBlocking<Unit> {
        val repo = koin.get<ExpenseRepository>()
        repo.addExpense(row("a", ExpenseSyncStatus.SYNCED))

        repo.deleteExpense("a")
        assertEquals(emptyList<ExpenseEntity>(), repo.getExpensesFlow().first())
        assertFalse(repo.hasExpenseToday())
        val deleted = dao.getPendingExpenses().single()
        assertEquals(ExpenseSyncStatus.DELETED.id, deleted.syncState)
        assertTrue("the 10 s count from the delete", deleted.modifiedAt > 1L)

        repo.undoDelete("a")
        assertEquals(ExpenseSyncStatus.PENDING.id, repo.getExpensesFlow().first().single().syncState)
        assertTrue(repo.hasExpenseToday())
    }

    /** Every setting reads back; clearing restores the defaults. */
    @Test fun preferencesRoundTrip() = runBlocking<Unit> {
        val prefs = koin.get<UserPreferences>()
        fun read(p: UserPreferences) = runBlocking {
            listOf(
                p.isLoggedIn().first(), p.getCurrentDeviceId().first(), p.isNotificationEnabled().first(),
                p.timeFilterMode.first(), p.chartScreenTimeFilter.first(), p.defaultExpenseCategory.first(),
                p.getProfileImagePath()
            )
        }
        val defaults = listOf(false, null, false, ViewMode.MONTHLY, TimePeriod.MONTHLY, ExpenseCategory.MISCELLANEOUS.id, null)
        prefs.clearAllPreferences()
        assertEquals(defaults, read(prefs))

        prefs.setLoggedIn(true)
        prefs.setCurrentDeviceId("device-1")
        prefs.setNotificationEnabled(true)
        prefs.setTimeFilterMode(ViewMode.YEARLY)
        prefs.setChartScreenTimeFilter(TimePeriod.DAILY)
        prefs.setDefaultExpenseCategory(ExpenseCategory.HOUSING.id)
        prefs.saveProfileImagePath("/profile.jpg")
        assertEquals(
            listOf(true, "device-1", true, ViewMode.YEARLY, TimePeriod.DAILY, ExpenseCategory.HOUSING.id, "/profile.jpg"),
            read(prefs)
        )

        prefs.clearAllPreferences()
        assertEquals(defaults, read(prefs))
    }
}
