package xyz.weldero.kakeibo.settings

import android.app.Activity
import android.content.Intent
import android.database.sqlite.SQLiteFullException
import android.net.Uri
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import xyz.weldero.kakeibo.ScreenDriver
import xyz.weldero.kakeibo.data.database.ExpenseDao
import xyz.weldero.kakeibo.data.database.ExpenseEntity
import xyz.weldero.kakeibo.data.preferences.UserPreferences
import xyz.weldero.kakeibo.data.repository.SettingsRepositoryImplementation
import xyz.weldero.kakeibo.domain.expense.ExpenseCategory
import xyz.weldero.kakeibo.eventually
import xyz.weldero.kakeibo.logInNewAccount
import xyz.weldero.kakeibo.ui.expense.add.AddExpenseViewModel
import xyz.weldero.kakeibo.ui.session.SessionState
import xyz.weldero.kakeibo.ui.session.SessionViewModel
import xyz.weldero.kakeibo.ui.settings.ProfileViewModel
import xyz.weldero.kakeibo.ui.settings.SettingsScreenEvent
import xyz.weldero.kakeibo.ui.settings.SettingsViewModel
import xyz.weldero.kakeibo.useTestWorkManager
import java.io.File
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val koin get() = GlobalContext.get()
    private val prefs get() = koin.get<UserPreferences>()
    private val dao get() = koin.get<ExpenseDao>()

    @Before fun setUp() = runBlocking { prefs.clearAllPreferences() }

    private var screen: ScreenDriver? = null

    @After fun tearDown() {
        screen?.close()
        stopKoin()
    }

    private fun row(id: String, description: String? = id) =
        ExpenseEntity(id, 120, ExpenseCategory.TECH.id, description, 20000, 1, 2, syncState = 1)

    private fun stored() = runBlocking { dao.getAllExpensesSync() }.sortedBy { it.id }

    /** Every event the ViewModel sends from now on. */
    private fun SettingsViewModel.events() = mutableListOf<SettingsScreenEvent>().also { out ->
        viewModelScope.launch { uiEvent.collect { out += it } }
    }

    /** A picked picture is copied into the app's files, replaces the one before, and comes back on the next start. */
    @Test fun profilePictureIsStoredAndReplaced() {
        val context = RuntimeEnvironment.getApplication()
        val picked = File(context.cacheDir, "picked.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val vm = koin.get<ProfileViewModel>()
        vm.onProfileImageSelected(context, Uri.fromFile(picked))
        eventually("first copy") { vm.profileImagePath.value != null }
        val first = vm.profileImagePath.value!!
        Thread.sleep(5) // the copies are named by the millisecond
        vm.onProfileImageSelected(context, Uri.fromFile(picked))
        eventually("second copy") { vm.profileImagePath.value != first }
        val second = vm.profileImagePath.value!!
        assertFalse(File(first).exists())
        assertArrayEquals(byteArrayOf(1, 2, 3), File(second).readBytes())

        val next = koin.get<ProfileViewModel>()
        eventually("picture after restart") { next.profileImagePath.value == second }
    }

    /** The default category chosen in settings is the one the add screen starts with. */
    @Test fun defaultCategoryIsPreselectedOnAdd() {
        koin.get<SettingsViewModel>().saveDefaultCategory(ExpenseCategory.TRANSPORT.id)
        val add = koin.get<AddExpenseViewModel>()
        eventually("preselected") { add.uiState.value.category == ExpenseCategory.TRANSPORT }
    }

    @Test fun reminderSwitchIsKept() {
        koin.get<SettingsViewModel>().setEnableNotification(true)
        val next = koin.get<SettingsViewModel>()
        next.viewModelScope.launch { next.uiState.collect {} }
        eventually("switch on after restart") { next.uiState.value.isNotificationEnabled }
    }

    /** Presses [button] and hands the document launcher it starts [file], as the system picker would. */
    private fun ScreenDriver.pick(button: String, file: File) {
        click(button)
        waitUntil("document picker") { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        idle()
    }

    private fun file(text: String = "") = File(RuntimeEnvironment.getApplication().cacheDir, "${UUID.randomUUID()}.csv").apply { writeText(text) }

    /**
     * Export writes the stored rows to the file chosen in Settings, and Import reads a picked file
     * back: Replace All leaves just the file's rows, Merge adds only the ids not stored yet, each
     * as PENDING and telling its count; a file in another shape is refused.
     */
    @Test @Config(qualifiers = "w411dp-h891dp")
    fun exportAndImportFromSettings() {
        // Sync needs a network, which the test WorkManager never reports, so it leaves the rows be.
        useTestWorkManager()
        logInNewAccount()
        runBlocking { dao.insertExpense(row("a", "stored")) }
        val screen = ScreenDriver.launch().also { this.screen = it }
        screen.click("Settings")
        screen.waitFor("Export")
        val exported = file()
        screen.pick("Export", exported)
        screen.waitFor("Exported Successfully")
        assertEquals(listOf(row("a", "stored")), koin.get<SettingsViewModel>().parseCsv(exported.readText()))
        screen.click("Dismiss")

        runBlocking { dao.insertExpense(row("b")) }
        screen.pick("Import", exported)
        screen.click("Replace All")
        screen.waitFor("All data replaced successfully (1)")
        assertEquals(listOf("a"), stored().map { it.id })
        screen.click("Dismiss")

        screen.pick("Import", file(exported.readText().replace("a,stored", "a,from file") + "c,,1,2,3,4,5,0\n"))
        screen.click("Merge")
        screen.waitFor("Imported 1 Successfully")
        assertEquals(listOf("stored" to 1, null to 1), stored().map { it.description to it.syncState })
        screen.click("Dismiss")

        screen.pick("Import", file("Name,Amount\nTea,3\n"))
        screen.waitFor("Not a valid export file")
        assertFalse(screen.has("Import Data"))
    }

    /** Replace All deletes and inserts in one transaction: an insert that fails keeps the stored rows. */
    @Test fun failedReplaceKeepsStoredRows() {
        runBlocking { dao.insertExpense(row("a")) }
        val failing = object : ExpenseDao by dao {
            override suspend fun importWithReplace(expenses: List<ExpenseEntity>): List<Long> = throw SQLiteFullException()
        }
        val repo = SettingsRepositoryImplementation(prefs, failing, RuntimeEnvironment.getApplication(), koin.get())
        assertThrows(SQLiteFullException::class.java) { runBlocking { repo.importWithReplace(listOf(row("b"))) } }
        assertEquals(listOf("a"), stored().map { it.id })
    }

    /** With no app to open web links, the full privacy policy link leaves the policy screen in place. */
    @Test @Config(qualifiers = "w411dp-h2400dp")
    fun privacyLinkWithoutBrowserStays() {
        logInNewAccount()
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        val screen = ScreenDriver.launch().also { this.screen = it }
        screen.click("Settings")
        screen.waitFor("Privacy Policy")
        screen.click("Privacy Policy")
        screen.waitFor("View Full Privacy Policy")
        screen.click("View Full Privacy Policy")
        assertTrue(screen.has("Your privacy matters."))
    }

    /** Logging out this device from the list ends the session here with "Logged out". */
    @Test fun logoutThisDeviceEndsTheSession() {
        logInNewAccount()
        val session = koin.get<SessionViewModel>()
        session.viewModelScope.launch { session.sessionState.collect {} }
        eventually("logged in") { session.sessionState.value == SessionState.LoggedIn }
        val vm = koin.get<SettingsViewModel>()
        eventually("device listed") { vm.devices.value.isNotEmpty() }

        vm.logoutDevice(vm.devices.value.single().id)
        eventually("logged out") { session.sessionState.value == SessionState.LoggedOut }
        assertEquals("Logged out", session.logoutMessage.value)
    }

    /** An exported file reads back into the same rows, quotes, commas, line breaks and a missing description included; other files are refused. */
    @Test fun csvRoundTrip() {
        val rows = listOf(row("a", "Tea, \"green\"\nand cake"), row("b", null))
        runBlocking { rows.forEach { dao.insertExpense(it) } }
        val vm = koin.get<SettingsViewModel>()
        val events = vm.events()

        vm.generateCSVToExport()
        eventually("exported") { events.size == 2 }
        val csv = (events[0] as SettingsScreenEvent.SaveExportedFileToCSV).csv
        assertEquals(rows, vm.parseCsv(csv).sortedBy { it.id })
        assertEquals(SettingsScreenEvent.ShowMessage("Exported Successfully"), events[1])

        assertThrows(Exception::class.java) { vm.parseCsv("Name,Amount\nTea,3\n") }
        assertThrows(Exception::class.java) { vm.parseCsv(csv.replace(",120,", ",twelve,")) }
        assertThrows(Exception::class.java) { vm.parseCsv(csv.replace(",120,", ",")) }
    }
}
