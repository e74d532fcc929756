/*
 * Defines the two expense modes, ADD and EDIT.
 */
package xyz.weldero.kakeibo.ui.expense.components

enum class ExpenseMode { ADD, EDIT }
