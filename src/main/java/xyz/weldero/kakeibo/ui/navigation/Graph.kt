/*
 * Route strings for the app's nested navigation graphs, one object per graph.
 */
package xyz.weldero.kakeibo.ui.navigation

sealed class Graph(val route: String) {
    data object Root : Graph("root_graph")
    data object Auth : Graph("auth_splash")
    data object Splash : Graph("splash_graph")
    data object Expense : Graph("expense_graph")
}
