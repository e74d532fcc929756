/*
 * Gives chart code per-category expense totals by passing an epoch range straight to ExpenseDao
 * and returning the resulting Flow unchanged.
 */
package xyz.weldero.kakeibo.data.repository

import kotlinx.coroutines.flow.Flow
import xyz.weldero.kakeibo.data.database.ExpenseDao
import xyz.weldero.kakeibo.domain.model.CategoryWiseExpense

class ChartRepository(
    private val dao: ExpenseDao,
) {

    fun categoryWiseExpense(
        startEpoch: Long,
        endEpoch: Long,
    ): Flow<List<CategoryWiseExpense>> {
        return dao.getCategoryWiseTotalExpenseForChart(startEpoch, endEpoch)
    }
}
