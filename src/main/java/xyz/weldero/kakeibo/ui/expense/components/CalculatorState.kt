package xyz.weldero.kakeibo.ui.expense.components

import java.math.BigDecimal

/** Immutable state of the calculator. */
data class CalculatorState(
    val expression: String = "",
    val result: BigDecimal = BigDecimal.ZERO,
    val lastWasEqual: Boolean = false,
    val error: String? = null,
)
