/*
 * Route strings for each screen that navigation can reach, one object per screen.
 */
package xyz.weldero.kakeibo.ui.navigation

sealed class Route(val route: String) {
    data object Splash : Route("splash_screen")
    data object Home : Route("expense_list_screen")
    data object Login : Route("login_screen")
    data object Register : Route("register_screen")
    data object Chart : Route("chart_screen")
    data object Settings : Route("settings_screen")
    data object Privacy : Route("privacy_screen")
    data object Help : Route("help_screen")
    data object License : Route("license_screen")
    /**
     * {expenseId} is a navigation argument placeholder; createRoute fills it in, so
     * createRoute("42") gives "edit_expense/42", which matches this pattern.
     */
    object EditExpense : Route("edit_expense/{expenseId}") {
        fun createRoute(expenseId: String): String = "edit_expense/$expenseId"
    }

    data object AddExpense : Route("expense_add_screen")
    data object ForgetPassword : Route("forget_password_screen")
}
