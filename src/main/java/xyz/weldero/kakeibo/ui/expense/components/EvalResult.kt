package xyz.weldero.kakeibo.ui.expense.components

/** Outcome of evaluating a calculator expression. */
internal sealed class EvalResult {
    /**
     * Holds a Double, unlike the BigDecimal result in CalculatorState.
     */
    data class Success(val value: Double) : EvalResult()
    data class Error(val message: String) : EvalResult()
}
