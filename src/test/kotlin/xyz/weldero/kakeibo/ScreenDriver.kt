package xyz.weldero.kakeibo

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.runBlocking
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.time.Duration
import java.util.UUID
import xyz.weldero.kakeibo.data.preferences.UserPreferences
import xyz.weldero.kakeibo.data.repository.AuthRepository

/**
 * Drives the Compose screens of an activity through the public semantics API, since
 * ui-test-junit4 is not served here.
 */
class ScreenDriver(val activity: Activity, private val controller: ActivityController<*>? = null) {

    /**
     * Ends the activity and runs what its screens left queued: Compose's main-thread dispatcher
     * outlives a test and stalls every later one if a post of its is dropped with the looper.
     */
    fun close() {
        controller?.pause()?.stop()?.destroy()
        idle(100)
    }

    companion object {
        /** Starts MainActivity as the launcher (or, with [intent], a link) would. */
        fun launch(intent: Intent? = null): ScreenDriver =
            Robolectric.buildActivity(MainActivity::class.java, intent).setup().let { ScreenDriver(it.get(), it) }
    }

    private fun findRoot(v: View): ViewRootForTest? {
        if (v is ViewRootForTest) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) findRoot(v.getChildAt(i))?.let { return it }
        return null
    }

    /** Every semantics node of every Compose root (dialogs and sheets have roots of their own). */
    fun nodes(): List<SemanticsNode> {
        val out = ArrayList<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        val roots = rootViews().mapNotNull { findRoot(it) }
        // Lays out first, as Compose's own test rule does: a lazy list composes its new rows only in
        // layout, which idling alone does not always bring about here.
        @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class) roots.forEach { it.measureAndLayoutForTest() }
        roots.forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }

    @Suppress("UNCHECKED_CAST")
    private fun rootViews(): List<View> = try {
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val views = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>
        views.filter { it.isAttachedToWindow }.ifEmpty { listOf(activity.window.decorView) }
    } catch (e: ReflectiveOperationException) {
        listOf(activity.window.decorView)
    }

    fun texts(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            n.config.getOrNull(SemanticsProperties.EditableText)?.text.let { listOfNotNull(it) } +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    fun screenTexts(): List<String> = nodes().flatMap(::texts).filter { it.isNotBlank() }

    fun idle(ms: Long = 16) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)) }

    fun waitUntil(what: String, timeoutMs: Long = 15_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; screen: ${screenTexts()}" }
            idle(); Thread.sleep(5)
        }
    }

    fun has(text: String): Boolean = nodes().any { n -> texts(n).any { it.contains(text) } }

    fun waitFor(text: String) = waitUntil("'$text'") { has(text) }

    /** The node showing [text], or the nearest ancestor that can take [action]. */
    private fun <T> nodeWith(text: String, action: androidx.compose.ui.semantics.SemanticsPropertyKey<T>): SemanticsNode =
        nodes().filter { n -> texts(n).any { it == text } }.ifEmpty { nodes().filter { n -> texts(n).any { it.contains(text) } } }
            .firstNotNullOfOrNull { n -> generateSequence(n) { it.parent }.firstOrNull { it.config.getOrNull(action) != null } }
            ?: error("nothing to act on for '$text'; screen: ${screenTexts()}")

    fun click(text: String) {
        nodeWith(text, SemanticsActions.OnClick).config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Types into the text field labelled [label]. */
    fun type(label: String, value: String) {
        val field = nodes().firstOrNull { n ->
            n.config.getOrNull(SemanticsActions.SetText) != null && texts(n).any { it.contains(label) }
        } ?: nodeWith(label, SemanticsActions.SetText)
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }

    /** The activity's window as drawn now (needs NATIVE graphics for real pixels). */
    fun bitmap(): Bitmap {
        val decor = activity.window.decorView
        return Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888).also { decor.draw(Canvas(it)) }
    }

    /** Writes a PNG of the activity's window to [file]. */
    fun screenshot(file: File): File {
        val bmp = bitmap()
        file.parentFile?.mkdirs()
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}

/**
 * Gives the app a test WorkManager: work runs at once on the caller's thread, but work that needs a
 * network (sync) waits, since none is ever reported.
 */
fun useTestWorkManager() {
    WorkManagerTestInitHelper.initializeTestWorkManager(
        RuntimeEnvironment.getApplication(), Configuration.Builder().setExecutor(SynchronousExecutor()).build()
    )
}

/** Registers and logs in a new account through the app's repository, as the login screen leaves it. */
fun logInNewAccount() = runBlocking {
    val koin = GlobalContext.get()
    val email = "user-${UUID.randomUUID()}@example.com"
    koin.get<AuthRepository>().register(email, "secret12")
    koin.get<AuthRepository>().login(email, "secret12")
    koin.get<UserPreferences>().setLoggedIn(true)
}

/**
 * Idles the main looper until [cond] holds: ViewModels work on viewModelScope (the main looper),
 * Room, DataStore and the workers on threads of their own.
 */
fun eventually(what: String, timeoutMs: Long = 10_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(5)
    }
}
