package xyz.weldero.kakeibo.auth

import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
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
import xyz.weldero.kakeibo.ScreenDriver
import xyz.weldero.kakeibo.data.firestore.FirestoreService
import xyz.weldero.kakeibo.data.preferences.UserPreferences
import xyz.weldero.kakeibo.data.repository.AuthRepository
import xyz.weldero.kakeibo.eventually
import xyz.weldero.kakeibo.ui.auth.AuthEvent
import xyz.weldero.kakeibo.ui.auth.AuthViewModel
import xyz.weldero.kakeibo.ui.session.SessionViewModel
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class AuthTest {
    private val koin get() = GlobalContext.get()
    private val prefs get() = koin.get<UserPreferences>()
    private val repo get() = koin.get<AuthRepository>()
    private val firestore get() = koin.get<FirestoreService>()
    private val password = "Abcdef1!"

    @Before fun setUp() = runBlocking { prefs.clearAllPreferences() }

    private var screen: ScreenDriver? = null

    @After fun tearDown() {
        screen?.close()
        stopKoin()
    }

    /** The Auth and Firestore stand-ins live as long as the JVM, so every test has its own account. */
    private fun newEmail() = "${UUID.randomUUID()}@example.com"

    /** Every event the ViewModel sends from now on. */
    private fun AuthViewModel.events() = mutableListOf<AuthEvent>().also { out ->
        viewModelScope.launch { uiEvent.collect { out += it } }
    }

    /** Registers [email] and logs it in on this device as the login screen does; returns the device id. */
    private fun logIn(email: String): String = runBlocking {
        repo.register(email, password)
        repo.login(email, password)
        prefs.setLoggedIn(true)
        prefs.getCurrentDeviceId().first()!!
    }

    /** The logout is over once it has cleared the preferences, the device id among them. */
    private fun SessionViewModel.awaitForcedLogout(message: String) = eventually("logged out: $message") {
        logoutMessage.value == message && runBlocking { prefs.getCurrentDeviceId().first() } == null
    }

    @Test fun registerSendsVerificationAndStoresTheUser() {
        val email = newEmail()
        val vm = koin.get<AuthViewModel>()
        val events = vm.events()
        vm.onEmailChange(email); vm.onPasswordChange(password); vm.onConfirmPasswordChange(password)
        vm.register()
        eventually("snackbar") { events.isNotEmpty() }
        assertEquals(AuthEvent.ShowAuthSnackBar("Verification email sent. Please check your inbox."), events.single())
        val user = runBlocking { firestore.getUserDetails() }!!
        assertEquals(email, user.email)
        assertEquals(FirebaseAuth.getInstance().currentUser!!.uid, user.id)
    }

    /** From the login screen of MainActivity, the verified account reaches home with this device active. */
    @Test fun logInReachesHome() {
        val email = newEmail()
        runBlocking { repo.register(email, password) }
        val screen = ScreenDriver.launch().also { this.screen = it }
        screen.waitFor("Forgot Password?")
        screen.type("Email", email)
        screen.type("Password", password)
        screen.click("Log In")
        screen.waitFor("Add Expense")
        val deviceId = runBlocking { prefs.getCurrentDeviceId().first() }
        assertEquals(listOf(deviceId), runBlocking { firestore.getActiveDevices() }.map { it.id })
    }

    @Test fun wrongPasswordIsRefused() {
        val email = newEmail()
        runBlocking { repo.register(email, password) }
        val vm = koin.get<AuthViewModel>()
        val events = vm.events()
        vm.onEmailChange(email); vm.onPasswordChange("Abcdef1!x")
        vm.login()
        eventually("snackbar") { events.isNotEmpty() }
        assertEquals(AuthEvent.ShowAuthSnackBar("Invalid email or password"), events.single())
        assertFalse(runBlocking { prefs.isLoggedIn().first() })
    }

    /**
     * Anyone may have the reset mail sent; only the signed-in owner's request bumps the account's
     * session version and deactivates all its devices.
     */
    @Test fun forgotPasswordSendsResetAndLogsOutDevices() {
        val email = newEmail()
        runBlocking { repo.register(email, password); repo.login(email, password) }
        FirebaseAuth.getInstance().signOut()
        val vm = koin.get<AuthViewModel>()
        val events = vm.events()
        vm.onEmailChange(email)
        vm.forgetPassword()
        eventually("snackbar") { events.isNotEmpty() }
        runBlocking {
            repo.login(email, password)
            assertEquals(1L, firestore.getUserDetails()!!.sessionVersion)
            assertEquals(1, firestore.getActiveDevices().size)
        }
        vm.forgetPassword()
        eventually("second snackbar") { events.size == 2 }
        assertEquals(List(2) { AuthEvent.ShowAuthSnackBar("Email Sent. Check your inbox") }, events)
        runBlocking {
            assertEquals(2L, firestore.getUserDetails()!!.sessionVersion)
            assertTrue(firestore.getActiveDevices().isEmpty())
        }
    }

    /** Another session logs this device out, as its device list does. */
    @Test fun deactivatedDeviceIsLoggedOutWithItsMessage() {
        val session = koin.get<SessionViewModel>()
        val deviceId = logIn(newEmail())
        runBlocking { firestore.deactivateDevice(deviceId) }
        session.awaitForcedLogout("Logged out")
    }

    /** The session starts logged out, so the version it compares must follow the user who logs in later. */
    @Test fun passwordResetLogsOutWithItsMessage() {
        FirebaseAuth.getInstance().signOut()
        val session = koin.get<SessionViewModel>()
        val email = newEmail()
        logIn(email)
        runBlocking { repo.resetPassword(email) }
        session.awaitForcedLogout("Logged out: A password reset was requested.")
    }

    /**
     * A start after a week away renews this device's lastSeen before old devices are cleaned up,
     * so it stays; a device whose document is gone starts, and is logged out.
     */
    @Test fun startRenewsThisDeviceBeforeCleanup() {
        val deviceId = logIn(newEmail())
        val device = FirebaseFirestore.getInstance().collection("users")
            .document(FirebaseAuth.getInstance().currentUser!!.uid).collection("devices").document(deviceId)
        val weekAgo = System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000
        runBlocking { device.update("lastSeen", weekAgo).await() }
        screen = ScreenDriver.launch().apply { waitFor("Add Expense") }
        eventually("last seen renewed") { runBlocking { firestore.getActiveDevices() }.single().lastSeen > weekAgo }

        screen!!.close()
        runBlocking { device.delete().await() }
        // On a device an uncaught exception ends the app; here the main thread's group only prints it.
        val crashes = mutableListOf<Throwable>()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            // The login form, not the message: the start's own account check may see the device
            // watch's sign-out and end the session again, and then its message replaces "Logged out".
            screen = ScreenDriver.launch().apply { waitFor("Forgot Password?") }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(null)
        }
        assertEquals(emptyList<Throwable>(), crashes)
    }

    /** The first failing check wins; register writes every field's result and an edit clears that field's error. */
    @Test fun validationRules() {
        val vm = koin.get<AuthViewModel>()
        mapOf(
            "" to "Email cannot be empty",
            "a".repeat(250) + "@b.co" to "Email is too long",
            "a b@c.de" to "Email must not contain spaces",
            "a@b@c.de" to "Email must contain a single @",
            "a@b" to "Email domain is invalid",
            ".a@b.de" to "Email cannot start or end with a dot",
            "a..b@c.de" to "Email cannot contain consecutive dots",
            "a!b@c.de" to "Enter a valid email address",
            " a@b.de " to null
        ).forEach { (email, error) -> assertEquals(email, error, vm.validateEmail(email)) }
        mapOf(
            "" to "Password cannot be empty",
            "Abcde1!" to "Password must be at least 8 characters",
            "Abcdef1!" + "a".repeat(57) to "Password is too long",
            "abcdef1!" to "Password must contain at least one uppercase letter",
            "ABCDEF1!" to "Password must contain at least one lowercase letter",
            "Abcdefg!" to "Password must contain at least one number",
            "Abcdefg1" to "Password must contain at least one special character",
            password to null
        ).forEach { (pw, error) -> assertEquals(pw, error, vm.validatePassword(pw)) }
        assertEquals("Confirm password cannot be empty", vm.validateConfirmPassword(password, " "))
        assertEquals("Password and confirm password should be same", vm.validateConfirmPassword(password, "Abcdef1?"))
        assertEquals(null, vm.validateConfirmPassword(password, password))

        vm.onEmailChange("a@b"); vm.onPasswordChange("short")
        vm.register()
        with(vm.uiState.value) {
            assertEquals("Email domain is invalid", emailError)
            assertEquals("Password must be at least 8 characters", passwordError)
            assertEquals("Confirm password cannot be empty", confirmPasswordError)
        }
        vm.onEmailChange(" a@b.de ")
        assertEquals("a@b.de", vm.uiState.value.email)
        assertEquals(null, vm.uiState.value.emailError)
        assertEquals("Password must be at least 8 characters", vm.uiState.value.passwordError)
    }
}
