package xyz.weldero.kakeibo.worker

import android.Manifest
import android.app.NotificationManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import xyz.weldero.kakeibo.data.database.ExpenseDao
import xyz.weldero.kakeibo.data.database.ExpenseEntity
import xyz.weldero.kakeibo.data.preferences.UserPreferences
import xyz.weldero.kakeibo.data.repository.ExpenseRepository
import xyz.weldero.kakeibo.domain.model.ExpenseSyncStatus
import xyz.weldero.kakeibo.domain.model.ExpenseSyncStatus.DELETED
import xyz.weldero.kakeibo.domain.model.ExpenseSyncStatus.EDITED
import xyz.weldero.kakeibo.domain.model.ExpenseSyncStatus.PENDING
import xyz.weldero.kakeibo.domain.model.ExpenseSyncStatus.SYNCED
import xyz.weldero.kakeibo.eventually
import xyz.weldero.kakeibo.ui.sync.SyncScheduler
import xyz.weldero.kakeibo.useTestWorkManager

/** Cloud sync (the pass and the real-time listener) and the daily reminder, signed in as a new user. */
@RunWith(RobolectricTestRunner::class)
class SyncAndReminderTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Resolved on every access rather than cached, because Koin is stopped in tearDown after each
     * test.
     */
    private val koin get() = GlobalContext.get()
    private val dao get() = koin.get<ExpenseDao>()
    private val repo get() = koin.get<ExpenseRepository>()
    /**
     * Cancelled in tearDown, which ends the stateIn collector and anything else started on it.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * Read once, so offsets compare exactly: now - 11_000 is a row last changed 11 s before the
     * test began.
     */
    private val now = System.currentTimeMillis()
    private lateinit var uid: String

    @Before fun setUp() {
        useTestWorkManager()
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("data-${UUID.randomUUID()}@example.com", "secret12")
        uid = FirebaseAuth.getInstance().currentUser!!.uid
    }

    @After fun tearDown() {
        scope.cancel()
        stopKoin()
    }

    /**
     * Every row is dated today and stores its state by id; the default amount of 100 is what the
     * edit test checks to recognise the unedited row.
     */
    private fun row(id: String, state: ExpenseSyncStatus, modifiedAt: Long = now, amount: Long = 100) =
        ExpenseEntity(id, amount, 102, id, LocalDate.now().toEpochDay(), now, modifiedAt, state.id)

    private fun local(vararg rows: ExpenseEntity) = runBlocking { rows.forEach { dao.insertExpense(it) } }

    private val cloud get() = FirebaseFirestore.getInstance().collection("users").document(uid).collection("expenses")

    private fun toCloud(vararg rows: ExpenseEntity) = runBlocking { rows.forEach { cloud.document(it.id).set(it).await() } }

    private fun cloudRows() = runBlocking { cloud.get().await().toObjects(ExpenseEntity::class.java) }.associateBy { it.id }

    private fun localRows() = runBlocking { dao.getAllExpensesSync() }.associateBy { it.id }

    /** Runs the pass SyncScheduler queued, as WorkManager does once a network is there. */
    private fun syncPass() {
        val workManager = WorkManager.getInstance(app)
        // single throws unless exactly one unfinished expense_sync work exists, so a test fails
        // here if nothing queued a pass.
        val id = workManager.getWorkInfosForUniqueWork("expense_sync").get().single { !it.state.isFinished }.id
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(id)
        eventually("sync pass") { workManager.getWorkInfoById(id).get()!!.state == WorkInfo.State.SUCCEEDED }
    }

    /** A new row goes up and turns SYNCED; a deletion goes up as DELETED and is removed everywhere once 10 s old. */
    @Test fun pushSendsLocalChanges() {
        local(row("old", DELETED, modifiedAt = now - 11_000), row("young", SYNCED))
        toCloud(row("old", SYNCED, modifiedAt = now - 11_000), row("young", SYNCED))
        runBlocking {
            repo.addExpense(row("new", PENDING))
            repo.deleteExpense("young")
        }
        // Nothing is scheduled by hand, so syncPass relies on the add or delete having queued the
        // pass. Expected: old was deleted 11 s ago and goes from both sides, young was deleted
        // just now and stays as DELETED, and new arrives as SYNCED.
        syncPass()

        assertEquals(mapOf("new" to SYNCED.id, "young" to DELETED.id), cloudRows().mapValues { it.value.syncState })
        assertEquals(mapOf("new" to SYNCED.id, "young" to DELETED.id), localRows().mapValues { it.value.syncState })
    }

    /** A row edited while its earlier version goes up stays EDITED, so the next pass sends the edit. */
    @Test fun editDuringUploadStaysPending() {
        runBlocking { repo.addExpense(row("a", PENDING)) }
        val edited = row("a", EDITED, modifiedAt = now + 1, amount = 300)
        val listener = cloud.document("a").addSnapshotListener { snapshot, _ ->
            if (snapshot?.exists() == true && localRows().getValue("a").amount == 100L) local(edited)
        }
        syncPass()
        listener.remove()
        // The whole row must still be the EDITED one with amount 300, meaning the pass did not
        // mark it SYNCED.
        assertEquals(edited, localRows().getValue("a"))
    }

    /** Rows from other devices reach the shown list; newer ones win; synced rows gone remotely go, unsent ones stay. */
    @Test fun pullBringsRemoteChanges() {
        // edited is 5 ms older locally than in the cloud, so the cloud copy with amount 250 should
        // win; gone is synced but absent remotely; unsent is PENDING.
        local(row("edited", SYNCED, modifiedAt = now - 5), row("gone", SYNCED), row("unsent", PENDING))
        toCloud(row("remote", SYNCED), row("edited", SYNCED, amount = 250))
        // Null until the flow first emits, which the next line waits for.
        val shown = repo.getExpensesFlow().stateIn(scope, SharingStarted.Eagerly, null)
        eventually("list read") { shown.value != null }

        // Nothing changed through the repository here, so the pass is queued by hand.
        SyncScheduler.schedule(app)
        syncPass()

        eventually("list updated") { shown.value!!.map { it.id }.toSet() == setOf("edited", "remote", "unsent") }
        assertEquals(250L, localRows().getValue("edited").amount)
        // unsent is expected to be pushed up, while gone stays deleted on both sides.
        assertEquals(setOf("edited", "remote", "unsent"), cloudRows().keys)
    }

    /** The listener applies each remote list as the pull does, without queuing an upload. */
    @Test fun realtimeAppliesRemoteChanges() {
        local(row("edited", SYNCED, modifiedAt = now - 5), row("gone", SYNCED), row("unsent", PENDING))
        toCloud(row("remote", SYNCED), row("edited", SYNCED, amount = 250))
        koin.get<RealtimeSyncManager>().startSync(scope)

        eventually("first list applied") { localRows().keys == setOf("edited", "remote", "unsent") }
        assertEquals(250L, localRows().getValue("edited").amount)
        runBlocking { cloud.document("remote").delete().await() }
        eventually("remote deletion applied") { localRows().keys == setOf("edited", "unsent") }
        // The listener's local writes must not queue any upload work.
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("expense_sync").get().isEmpty())
    }

    /** Notifies only with reminders on and no expense today (a deleted one doesn't count); the tap opens the add screen. */
    @Test fun reminderDecision() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val manager = app.getSystemService(NotificationManager::class.java)!!
        val notifications = shadowOf(manager)
        val prefs = koin.get<UserPreferences>()
        fun remind(): Int {
            // Cleared first so the count covers only this run.
            manager.cancelAll()
            runBlocking { TestListenableWorkerBuilder<ReminderWorker>(app).build().doWork() }
            return notifications.allNotifications.size
        }
        // Dated today but DELETED, so it must not suppress the reminder.
        local(row("deleted", DELETED))
        runBlocking { prefs.setNotificationEnabled(false) }
        assertEquals(0, remind())

        runBlocking { prefs.setNotificationEnabled(true) }
        assertEquals(1, remind())
        // The PendingIntent's saved intent carries the deep link the tap opens.
        val tap = shadowOf(notifications.allNotifications.single().contentIntent).savedIntent
        assertEquals("myapp://add_expense", tap.dataString)

        // A PENDING row dated today is enough to skip the reminder.
        local(row("today", PENDING))
        assertEquals(0, remind())
    }
}
