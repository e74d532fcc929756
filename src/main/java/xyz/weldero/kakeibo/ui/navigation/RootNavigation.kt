/*
 * Picks what the app shows from the session state held by SessionViewModel: a splash while
 * loading, an auth navigation graph when logged out, and the expense graph when logged in. Each
 * destination scopes its view model to its nested graph's back stack entry. The login, register
 * and forgot-password screens therefore share one AuthViewModel, and every main screen shares one
 * HomeViewModel. Screens pass snackbar text to each other through the "snack_bar_message" key of a
 * back stack entry's saved state handle. The shared scaffolds host the snackbars and collect the
 * view models' UI events for as long as a destination is composed.
 */
package xyz.weldero.kakeibo.ui.navigation

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.navigation.navDeepLink
import androidx.navigation.navigation
import org.koin.androidx.compose.koinViewModel
import xyz.weldero.kakeibo.domain.expense.ExpenseCategory
import xyz.weldero.kakeibo.ui.about.HelpSupportScreen
import xyz.weldero.kakeibo.ui.about.LicenseScreen
import xyz.weldero.kakeibo.ui.about.PrivacyPolicyScreen
import xyz.weldero.kakeibo.ui.auth.AuthViewModel
import xyz.weldero.kakeibo.ui.auth.ForgotPasswordScreen
import xyz.weldero.kakeibo.ui.auth.LogInScreen
import xyz.weldero.kakeibo.ui.auth.RegisterScreen
import xyz.weldero.kakeibo.ui.chart.ChartScreen
import xyz.weldero.kakeibo.ui.expense.add.AddExpenseScreen
import xyz.weldero.kakeibo.ui.expense.edit.EditExpense
import xyz.weldero.kakeibo.ui.expense.home.ExpenseScreen
import xyz.weldero.kakeibo.ui.expense.home.HomeViewModel
import xyz.weldero.kakeibo.ui.session.SessionState
import xyz.weldero.kakeibo.ui.session.SessionViewModel
import xyz.weldero.kakeibo.ui.settings.SettingScreen

/**
 * Shown only while the session state is Loading, so it needs no navigation or view model.
 */
@Composable
fun SplashScreen() {
    // The Box centres its children by default. The column of icon and title sits in the middle,
    // and the tagline below overrides that with its own alignment.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color(0xFF0088B3),
                        Color(0xFF00668B),
                        Color(0xFF004C66)
                    )
                )
            ),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(
                imageVector = Icons.Filled.AccountBalanceWallet,
                contentDescription = null,
                modifier = Modifier.size(100.dp),
                tint = Color.White
            )
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = "Kakeibo",
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold
            )
        }
        // align is available here because this Text is a direct child of the Box scope, which pins
        // it to the bottom edge apart from the centred column.
        Text(
            text = "Welcomes you",
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 24.dp),
            fontSize = 14.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

/**
 * Owns one NavController and swaps the whole NavHost whenever sessionState changes. Login and
 * logout are driven by that state, not by navigating between graphs.
 */
@Composable
fun RootNavigation(
    sessionViewModel: SessionViewModel
) {
    // Collection pauses while the lifecycle is below STARTED, so a state change that arrives in
    // the background is applied when the UI returns.
    val sessionState by sessionViewModel.sessionState.collectAsStateWithLifecycle()
    val logoutMessage by sessionViewModel.logoutMessage.collectAsStateWithLifecycle()
    // The same controller is handed to whichever NavHost is composed, so its back stack starts
    // over at that host's start destination after each session switch.
    val navController = rememberNavController()
    // The cast requires the composition's context to be the Activity itself. Any other context
    // makes it throw.
    val activity = LocalContext.current as Activity
    // This is the launching intent. It is read here so the effect below can replay its URI into
    // the logged-in graph.
    val deepLinkIntent = activity.intent

    // Deep links target the add-expense screen, which exists only in the logged-in graph. The link
    // is therefore handled only once that graph is in place. The effect reruns every time the
    // state becomes LoggedIn; a handled link is cleared from the intent so it opens only once.
    LaunchedEffect(sessionState) {
        if (sessionState == SessionState.LoggedIn) {
            navController.handleDeepLink(deepLinkIntent)
            deepLinkIntent.data = null
        }
    }

    when (sessionState) {
        // No NavHost exists in this state, so no deep link can be resolved yet.
        SessionState.Loading -> {
            SplashScreen()
        }

        // The logged-out host holds only the auth graph. The pending logout message is passed down
        // so the login screen can show it.
        SessionState.LoggedOut -> {
            NavHost(
                navController = navController,
                startDestination = Graph.Auth.route
            ) {
                authNavigation(navController, sessionViewModel, logoutMessage)
            }
        }

        SessionState.LoggedIn -> {
            // Forward navigation slides content in from the right and out to the left over 300 ms.
            // Pops run the mirror image to the right, so the direction shows whether the user went
            // forward or back.
            NavHost(
                navController = navController,
                startDestination = Graph.Expense.route,
                enterTransition = {
                    slideIntoContainer(
                        AnimatedContentTransitionScope.SlideDirection.Left,
                        animationSpec = tween(300)
                    )
                },
                exitTransition = {
                    slideOutOfContainer(
                        AnimatedContentTransitionScope.SlideDirection.Left,
                        animationSpec = tween(300)
                    )
                },
                popEnterTransition = {
                    slideIntoContainer(
                        AnimatedContentTransitionScope.SlideDirection.Right,
                        animationSpec = tween(300)
                    )
                },
                popExitTransition = {
                    slideOutOfContainer(
                        AnimatedContentTransitionScope.SlideDirection.Right,
                        animationSpec = tween(300)
                    )
                }
            ) {
                // The logged-in host starts at the expense graph, whose start destination is Home.
                mainNavigation(
                    navController,
                    sessionViewModel
                )
            }
        }
    }
}

/**
 * Nests the three auth screens under Graph.Auth.route with Login as the start, so their shared
 * graph entry stays on the stack while any of them is visible.
 */
fun NavGraphBuilder.authNavigation(
    navController : NavHostController,
    sessionViewModel : SessionViewModel,
    logoutMessage: String?
) {
    navigation(
        startDestination = Route.Login.route,
        route = Graph.Auth.route
    ) {
        composable(Route.Login.route) {backStackEntry ->
            val authGraphEntry = remember(backStackEntry) {
                // Resolves the parent graph's entry, which lives as long as any auth destination
                // does. Remembering it per backStackEntry skips the lookup on recomposition.
                navController.getBackStackEntry(Graph.Auth.route)
            }
            // Because the store owner is the graph entry and not this destination, Register and
            // ForgotPassword receive this same AuthViewModel instance, whatever the local variable
            // is called.
            val signInViewModel = koinViewModel<AuthViewModel>(viewModelStoreOwner = authGraphEntry)

            // Only the login scaffold is given the logout message. The other two pass null, so the
            // message appears only on Login.
            AuthGraphScaffold(
                navController = navController,
                viewModel = signInViewModel,
                sessionViewModel = sessionViewModel,
                logoutMessage = logoutMessage
            ) { innerPadding ->
                LogInScreen(
                    innerPadding,
                    onSignUpClicked = remember(navController) { {
                        // Register replaces Login rather than stacking on it: popUpTo Login
                        // inclusive removes Login, so Back from Register does not return to it.
                        // launchSingleTop stops a double tap from pushing two Register entries.
                        navController.navigate(Route.Register.route) {
                            popUpTo(Route.Login.route) {
                                inclusive = true
                            }
                            launchSingleTop = true
                        }
                    } },
                    onForgotPasswordClick = remember(navController) { {
                        // Forgot-password is pushed on top of Login without popping, so its back
                        // action returns to Login.
                        navController.navigate(Route.ForgetPassword.route) {
                            launchSingleTop = true
                        }
                    } },
                    viewModel = signInViewModel
                )
            }
        }

        composable(Route.Register.route) { backStackEntry ->
            val authGraphEntry = remember(backStackEntry) {
                navController.getBackStackEntry(Graph.Auth.route)
            }

            val signUpViewModel = koinViewModel<AuthViewModel>(viewModelStoreOwner = authGraphEntry)
            AuthGraphScaffold(
                navController = navController,
                viewModel = signUpViewModel,
                sessionViewModel = sessionViewModel,
                logoutMessage = null
            ) { innerPadding ->
                RegisterScreen(
                    innerPadding,
                    onSignInClick = remember(navController) { {
                        // This mirrors the register navigation: Login replaces Register, so
                        // switching back and forth between the two never grows the stack.
                        navController.navigate(Route.Login.route) {
                            popUpTo(Route.Register.route) {
                                inclusive = true
                            }
                            launchSingleTop = true
                        }
                    } },
                    viewModel = signUpViewModel
                )
            }
        }

        composable(Route.ForgetPassword.route) { backStackEntry ->
            val authGraphEntry = remember(backStackEntry) {
                navController.getBackStackEntry(Graph.Auth.route)
            }
            val forgetPasswordViewModel = koinViewModel<AuthViewModel>(viewModelStoreOwner = authGraphEntry)

            AuthGraphScaffold(
                navController = navController,
                viewModel = forgetPasswordViewModel,
                sessionViewModel = sessionViewModel,
                logoutMessage = null
            ) { innerPadding ->
                ForgotPasswordScreen(
                    innerPadding,
                    onBackClick = remember(navController) { {
                        // Pops this screen only, revealing the entry beneath it, which is Login
                        // when reached through onForgotPasswordClick.
                        navController.popBackStack()
                    } },
                    viewModel = forgetPasswordViewModel
                )
            }
        }
    }
}

/**
 * Wraps an auth screen in a Scaffold with its own snackbar host. Each destination composes its own
 * instance, so snackbar state is not shared between screens.
 */
@Composable
fun AuthGraphScaffold(
    navController: NavHostController,
    viewModel: AuthViewModel,
    sessionViewModel: SessionViewModel,
    logoutMessage: String?,
    content : @Composable (PaddingValues) -> Unit
) {
    val snackBarHostState = remember { SnackbarHostState() }

    // Keyed on the message, so it reruns only when the text changes. showSnackbar suspends until
    // the snackbar is dismissed or times out, so the message is cleared afterwards. If the
    // destination leaves composition first, the effect is cancelled before the clear.
    LaunchedEffect(logoutMessage) {
        if (logoutMessage != null) {
            snackBarHostState.showSnackbar(
                logoutMessage, withDismissAction = true
            )
            // Clearing makes the flow emit null, so the same message is not shown again when Login
            // is recomposed or revisited.
            sessionViewModel.clearLogoutMessage()
        }
    }

    LaunchedEffect(key1 = Unit) {
        // Reaching home is driven by session state rather than the nav controller: the collector
        // logs the session in and RootNavigation then replaces the auth NavHost.
        viewModel.uiEvent.collect(AuthEventCollector(snackBarHostState, sessionViewModel))
    }

    LaunchedEffect(key1 = Unit) {
        // Runs once each time a destination's scaffold enters composition. Since the three auth
        // screens share one AuthViewModel, this happens on every switch between them.
        viewModel.resetState()
    }
    // The snackbar host is wired into the Scaffold, and the padding it computes is forwarded to
    // the screen content.
    Scaffold(
        snackbarHost = { SnackbarHost(hostState = snackBarHostState) }
    ) { paddingValues ->
        content(paddingValues)
    }
}

/**
 * Nests the logged-in screens under Graph.Expense.route with Home as the start. Every destination
 * takes the graph-scoped HomeViewModel and wraps itself in MainGraphScaffold.
 */
fun NavGraphBuilder.mainNavigation(
    navController: NavHostController,
    sessionViewModel: SessionViewModel
) {
    navigation(
        startDestination = Route.Home.route,
        route = Graph.Expense.route,
    ) {
        composable(Route.Home.route) { backStackEntry ->

            val expenseGraphEntry = remember(backStackEntry) {
                // The expense graph entry stays on the stack for the whole logged-in session, so
                // the view model scoped to it outlives individual screens.
                navController.getBackStackEntry(Graph.Expense.route)
            }

            // One HomeViewModel instance is shared by all destinations in this graph. State set
            // from Chart is therefore seen by Home.
            val homeViewModel = koinViewModel<HomeViewModel>(
                viewModelStoreOwner = expenseGraphEntry
            )

            // The scaffold collects this same view model's UI events while Home is composed.
            MainGraphScaffold(
                navController = navController,
                viewModel = homeViewModel,
                sessionViewModel = sessionViewModel
            ) { innerPadding ->

                ExpenseScreen(
                    innerPadding,
                    viewModel = homeViewModel,
                    onEdit = remember(navController) {
                        { id ->
                            navController.navigate(Route.EditExpense.createRoute(id))
                        }
                    }
                )
            }
        }

        /* ---------------- ADD EXPENSE ---------------- */

        composable(
            route = Route.AddExpense.route,
            deepLinks = listOf(
                navDeepLink {
                    // Matching URIs open this destination, but only after RootNavigation feeds the
                    // launch intent to the controller once the logged-in graph exists.
                    uriPattern = "myapp://add_expense"
                }
            )
        ) { backStackEntry ->

            val expenseGraphEntry = remember(backStackEntry) {
                navController.getBackStackEntry(Graph.Expense.route)
            }

            val homeViewModel = koinViewModel<HomeViewModel>(
                viewModelStoreOwner = expenseGraphEntry
            )

            MainGraphScaffold(
                navController = navController,
                viewModel = homeViewModel,
                sessionViewModel = sessionViewModel
            ) { innerPadding ->

                AddExpenseScreen(
                    innerPadding,
                    onCancel = remember(navController) {
                        {
                            // Cancelling pops without writing a message, so Home shows no
                            // snackbar.
                            navController.popBackStack()
                        }
                    },
                    navigateToDashboard = remember(navController) {
                        { message ->
                            navController.previousBackStackEntry
                                ?.savedStateHandle
                                ?.set("snack_bar_message", message)

                            // The message is stored on the previous entry before popping, because
                            // after the pop previousBackStackEntry would refer to a different
                            // entry. Once popped, that entry becomes current and its scaffold's
                            // collector sees the value. With no previous entry, the safe calls
                            // skip the write and only the pop happens.
                            navController.popBackStack()
                        }
                    }
                )
            }
        }

        /* ---------------- EDIT EXPENSE ---------------- */

        composable(
            route = Route.EditExpense.route,
            arguments = listOf(
                navArgument("expenseId") {
                    // The argument name must match the placeholder in Route.EditExpense.route.
                    // Being a string type, it is read back with getString and asserted non-null,
                    // which throws if it is absent.
                    type = NavType.StringType
                }
            )
        ) { backStackEntry ->

            val expenseId = backStackEntry.arguments?.getString("expenseId")!!

            // The edit screen shares the graph-scoped HomeViewModel, like every other destination
            // here.
            val expenseGraphEntry = remember(backStackEntry) {
                navController.getBackStackEntry(Graph.Expense.route)
            }

            val homeViewModel = koinViewModel<HomeViewModel>(
                viewModelStoreOwner = expenseGraphEntry
            )

            MainGraphScaffold(
                navController = navController,
                viewModel = homeViewModel,
                sessionViewModel = sessionViewModel
            ) { innerPadding ->

                EditExpense(
                    innerPadding,
                    onCancel = remember(navController) {
                        {
                            navController.popBackStack()
                        }
                    },
                    navigateToDashboard = remember(navController) {
                        { message ->
                            navController.previousBackStackEntry
                                ?.savedStateHandle
                                ?.set("snack_bar_message", message)

                            // The same hand-off as in add: set the message on the previous entry
                            // first, then pop to reveal it.
                            navController.popBackStack()
                        }
                    },
                    expenseId = expenseId
                )
            }
        }

        /* ---------------- CHART ---------------- */

        composable(Route.Chart.route) { backStackEntry ->

            val expenseGraphEntry = remember(backStackEntry) {
                // Chart reads the same HomeViewModel as Home, which is what lets a legend click
                // below filter the home list.
                navController.getBackStackEntry(Graph.Expense.route)
            }

            val homeViewModel = koinViewModel<HomeViewModel>(
                viewModelStoreOwner = expenseGraphEntry
            )

            // The chart destination keeps the bottom bar, since its route is in the scaffold's
            // list of top-level routes.
            MainGraphScaffold(
                navController = navController,
                viewModel = homeViewModel,
                sessionViewModel = sessionViewModel
            ) { innerPadding ->

                ChartScreen(
                    innerPadding,
                    showMessage = remember(navController) {
                        { message ->
                            navController.currentBackStackEntry?.savedStateHandle?.set(
                                "snack_bar_message",
                                message
                            )
                        }
                    },
                    categoryClicked = remember(homeViewModel, navController) { { category ->

                        homeViewModel.onLegendClickedFromChartScreen(
                            ExpenseCategory.fromKey(category).key
                        )

                        // popUpTo Home inclusive removes the existing Home and everything above
                        // it, including Chart, and then pushes a new Home. Repeated legend clicks
                        // therefore leave one Home on the stack.
                        navController.navigate(Route.Home.route) {
                            popUpTo(Route.Home.route) { inclusive = true }
                        }
                    } }
                )
            }
        }

        // Settings is one of the three routes that show the bottom bar. Its sub-screens are pushed
        // on top and return here on back.
        composable(Route.Settings.route) { backStackEntry ->

            val expenseGraphEntry = remember(backStackEntry) {
                navController.getBackStackEntry(Graph.Expense.route)
            }

            val homeViewModel = koinViewModel<HomeViewModel>(
                viewModelStoreOwner = expenseGraphEntry
            )

            MainGraphScaffold(
                navController = navController,
                viewModel = homeViewModel,
                sessionViewModel = sessionViewModel
            ) { innerPadding ->

                SettingScreen(
                    innerPadding,
                    onShowMessage = remember(navController) {
                        { message ->
                            navController.currentBackStackEntry?.savedStateHandle?.set(
                                "snack_bar_message",
                                message
                            )
                        }
                    },
                    onPrivacyClick = remember(navController) { {
                        // Each of these pushes a new entry without launchSingleTop, and the target
                        // screens pop back here.
                        navController.navigate(Route.Privacy.route) }
                    },
                    onLicenseClick = remember(navController) { {
                        navController.navigate(Route.License.route) } },
                    onHelpSupportClicked = remember(navController) { {
                        navController.navigate(Route.Help.route) }
                    }
                )
            }
        }

        composable(Route.License.route) { backStackEntry ->

            val expenseGraphEntry = remember(backStackEntry) {
                // License needs no home state itself, but takes the view model so
                // MainGraphScaffold can collect its events.
                navController.getBackStackEntry(Graph.Expense.route)
            }

            val homeViewModel = koinViewModel<HomeViewModel>(
                viewModelStoreOwner = expenseGraphEntry
            )

            // Captured from composition to start the browser activity. The remember below is keyed
            // on it, so the lambda is rebuilt if the context changes.
            val context = LocalContext.current

            MainGraphScaffold(
                navController = navController,
                viewModel = homeViewModel,
                sessionViewModel = sessionViewModel
            ) { innerPadding ->

                LicenseScreen(
                    innerPadding,
                    onOpenLicense = remember(context) { {
                        // An implicit view intent, so the system picks which installed app opens
                        // the page.
                        val intent = Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://docs.example/kakeibo/license.html")
                        )
                        // Any exception from startActivity, such as no app being able to open the
                        // link, is swallowed, and the tap then does nothing.
                        runCatching { context.startActivity(intent) }
                    } },
                    onBackClick = remember(navController) { {
                        navController.popBackStack()
                    } }
                )
            }
        }

        composable(Route.Privacy.route) { backStackEntry ->

            val expenseGraphEntry = remember(backStackEntry) {
                navController.getBackStackEntry(Graph.Expense.route)
            }

            // Privacy takes the shared view model so MainGraphScaffold can collect its events.
            val homeViewModel = koinViewModel<HomeViewModel>(
                viewModelStoreOwner = expenseGraphEntry
            )

            // Used below to open the full policy outside the app.
            val context = LocalContext.current

            MainGraphScaffold(
                navController = navController,
                viewModel = homeViewModel,
                sessionViewModel = sessionViewModel
            ) { innerPadding ->

                PrivacyPolicyScreen(
                    innerPadding,
                    onOpenFullPrivacyPolicy = remember(context) { {
                        // runCatching absorbs the failure when no activity can handle the view
                        // intent, as for the license link.
                        runCatching {
                            context.startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://docs.example/kakeibo/privacy.html")
                                )
                            )
                        }
                    } },
                    onBackClicked = remember(navController) { {
                        // Pops back to Settings or Help, whichever pushed this screen.
                        navController.popBackStack()
                    } }
                )
            }
        }

        // Help links onward to License and Privacy. Those are pushed above it, so their back
        // action returns here.
        composable(Route.Help.route) { backStackEntry ->

            val expenseGraphEntry = remember(backStackEntry) {
                navController.getBackStackEntry(Graph.Expense.route)
            }

            val homeViewModel = koinViewModel<HomeViewModel>(
                viewModelStoreOwner = expenseGraphEntry
            )

            MainGraphScaffold(
                navController = navController,
                viewModel = homeViewModel,
                sessionViewModel = sessionViewModel
            ) { innerPadding ->

                HelpSupportScreen(
                    innerPadding,
                    onBackClick = remember(navController) { {
                        navController.popBackStack()
                    } },
                    onLicenseClick = remember(navController) { {
                        // This pushes another License entry even when one already sits lower on
                        // the stack.
                        navController.navigate(Route.License.route) } },
                    onPrivacyClick = remember(navController) { {
                        navController.navigate(Route.Privacy.route) } }
                )
            }
        }
    }
}

/**
 * Wraps a main-graph screen with a snackbar host, a bottom bar and a floating add button, and
 * chooses which of these to show from the current route. It also collects three event sources for
 * as long as the destination is composed.
 */
@Composable
fun MainGraphScaffold(
    navController: NavHostController,
    viewModel: HomeViewModel,
    sessionViewModel: SessionViewModel,
    content : @Composable (PaddingValues) -> Unit
) {
    // Each destination gets its own host state, so a snackbar started on one screen is not carried
    // to the next.
    val snackBarHostState = remember { SnackbarHostState() }

    // Read at composition, when the current entry is the destination hosting this scaffold. It is
    // null only when no entry exists.
    val savedStateHandle = navController
        .currentBackStackEntry
        ?.savedStateHandle

    // Keyed on the handle, so collection restarts if the current entry changes.
    LaunchedEffect(savedStateHandle) {

        // With no current entry there is nothing to observe, and the effect simply ends.
        val handle = savedStateHandle ?: return@LaunchedEffect

        // getStateFlow emits the stored value, null by default, and then every later set on this
        // key. Both the add/edit hand-off and in-place messages arrive through this flow. The
        // handle is passed along with the host state.
        handle.getStateFlow<String?>("snack_bar_message", null)
            .collect(SnackBarMessageCollector(snackBarHostState, handle))
    }

    LaunchedEffect(Unit) {

        // Keyed on Unit, so it collects once for the life of this destination's composition and is
        // cancelled when the destination leaves it.
        viewModel.uiEvent.collect(HomeEventCollector(snackBarHostState, viewModel))
    }

    LaunchedEffect(Unit) {
        // A logout needs no action here. The switch to the auth graph follows from sessionState
        // in RootNavigation.
        sessionViewModel.uiEvent.collect(SessionEventCollector)
    }

    // Observing the back stack as state makes the scaffold recompose on each navigation, so the
    // bar and button follow the visible route.
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    val currentRoute = navBackStackEntry?.destination?.route

    // Only Home, Chart and Settings count as top-level. Add, edit, license, privacy and help
    // screens show no bottom bar.
    val showBottomBar = currentRoute in listOf(
        Route.Home.route,
        Route.Chart.route,
        Route.Settings.route
    )

    Scaffold(
        bottomBar = {
            if (showBottomBar) {
                BottomNavigationBar(navController = navController)
            }
        },
        snackbarHost = { SnackbarHost(hostState = snackBarHostState) },
        floatingActionButton = {
            if (currentRoute == Route.Home.route) {
                // The add button appears only on Home and pushes AddExpense on top of it. That
                // screen then pops back and leaves its message on Home's entry.
                FloatingActionButton(
                    onClick = remember(navController) { {
                        navController.navigate(Route.AddExpense.route)
                    } },
                    shape = CircleShape,
                    content = addExpenseIcon
                )
            }
        }
    ) { innerPadding ->
        content(innerPadding)
    }
}
