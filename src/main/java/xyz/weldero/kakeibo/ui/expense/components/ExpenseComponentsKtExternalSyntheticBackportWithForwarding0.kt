/*
 * Declares an empty public class with no members.
 */
package xyz.weldero.kakeibo.ui.expense.components

public class ExpenseComponentsKtExternalSyntheticBackportWithForwarding0 {
}
