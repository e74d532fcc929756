/*
 * Tests the launched home screen's period chevrons, mode switches and edit message against four
 * TECH rows. The rows are named Alpha, Bravo, Charlie and Delta and dated today, yesterday, a
 * month ago and a year ago. Each row's id and description are its name, so every period's list can
 * be recognised by the text shown. Before each test, setUp clears preferences and logs in before
 * seeding and launching. After each test, tearDown closes the screen before stopping Koin.
 */
package xyz.weldero.kakeibo.home

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import xyz.weldero.kakeibo.ScreenDriver
import xyz.weldero.kakeibo.data.database.ExpenseEntity
import xyz.weldero.kakeibo.data.preferences.UserPreferences
import xyz.weldero.kakeibo.data.repository.ExpenseRepository
import xyz.weldero.kakeibo.domain.expense.ExpenseCategory
import xyz.weldero.kakeibo.logInNewAccount
import xyz.weldero.kakeibo.useTestWorkManager
import java.time.LocalDate

/** The home screen from MainActivity, logged in with a fresh account. */
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    /**
     * Read once when the test object is built. setUp dates all four rows from this single value.
     */
    private val today = LocalDate.now()
    private lateinit var screen: ScreenDriver

    @Before fun setUp() {
        useTestWorkManager()
        val koin = GlobalContext.get()
        runBlocking { koin.get<UserPreferences>().clearAllPreferences() }
        logInNewAccount()
        runBlocking {
            mapOf("Alpha" to today, "Bravo" to today.minusDays(1), "Charlie" to today.minusMonths(1),
                "Delta" to today.minusYears(1)).forEach { (name, date) ->
                koin.get<ExpenseRepository>().addExpense(
                    ExpenseEntity(name, 10, ExpenseCategory.TECH.id, name, date.toEpochDay(), syncState = 1)
                )
            }
        }
        screen = ScreenDriver.launch()
        // Alpha is dated today, so waiting for it confirms the default period shows the current
        // month and the rows have loaded.
        screen.waitFor("Alpha")
    }

    @After fun tearDown() {
        screen.close()
        stopKoin()
    }

    private fun shows(text: String) = screen.waitFor(text)
    /**
     * Polls until the text is absent, rather than checking once, because the list updates
     * asynchronously after a click.
     */
    private fun hides(text: String) = screen.waitUntil("'$text' gone") { !screen.has(text) }

    @Test fun chevronsMoveTheShownPeriod() {
        // One month back shows Charlie and drops Alpha. Yearly and then one year back shows Delta.
        screen.click("Previous month")
        shows("Charlie"); hides("Alpha")
        screen.click("Yearly")
        screen.click("Previous year")
        shows("Delta"); hides("Alpha")
        // After switching to Daily, Alpha shows again, so the daily view opens on today. One day
        // back swaps in Bravo, and one day forward restores Alpha.
        screen.click("Daily")
        shows("Alpha")
        screen.click("Previous day")
        shows("Bravo"); hides("Alpha")
        screen.click("Next day")
        shows("Alpha")
    }

    @Test fun editOpensAndItsMessageShowsOnce() {
        // Clicks the first "Edit expense" control found. The typing below then replaces the text
        // "Alpha" with "Alpha2".
        screen.click("Edit expense")
        shows("Edit Expense")
        screen.type("Alpha", "Alpha2")
        screen.click("Update")
        shows("Alpha2 Updated !!!")
        screen.click("Dismiss")
        hides("Updated !!!")
        // Leaving for Chart and returning to Home must not show the dismissed "Alpha2 Updated !!!"
        // message a second time. The idles give the UI a second to settle after each step.
        screen.click("Chart")
        screen.idle(1000)
        screen.click("Home")
        shows("Alpha2")
        screen.idle(1000)
        assertFalse(screen.has("Updated !!!"))
    }
}
