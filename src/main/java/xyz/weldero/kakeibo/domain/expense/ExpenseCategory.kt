/*
 * Defines the fixed set of expense categories, each carrying a numeric id, a string key, a display
 * name, an icon resource, a color and a legacy flag. The companion lookups resolve an id, key or
 * display name to a category and fall back to MISCELLANEOUS when nothing matches, so they never
 * return null. Two filters split the entries by the legacy flag.
 */
package xyz.weldero.kakeibo.domain.expense

import androidx.compose.ui.graphics.Color
import xyz.weldero.kakeibo.R

enum class ExpenseCategory(
    val id: Int,
    val key: String,
    val displayName: String,
    val iconRes: Int,
    val color: Color,
    val isLegacy: Boolean
) {
    HOUSING(
        101, "housing", "Housing",
        R.drawable.ic_home, Color(0xFF2196F3), false
    ),
    FOOD_DRINKS(
        102, "food_drinks", "Food & Drinks",
        R.drawable.ic_food, Color(0xFF4CAF50), false
    ),
    BILLS_UTILITIES(
        103, "bills_utilities", "Bills & Utilities",
        R.drawable.ic_bills, Color(0xFFF44336), false
    ),
    TRANSPORT(
        104, "transport", "Transport",
        R.drawable.ic_transportation, Color(0xFF00BCD4), false
    ),
    SHOPPING(
        105, "shopping", "Shopping",
        R.drawable.ic_shopping, Color(0xFFE91E63), false
    ),
    TECH(
        106, "tech", "Tech",
        R.drawable.ic_electronics, Color(0xFF3F51B5), false
    ),
    PERSONAL_CARE(
        107, "personal_care", "Personal Care",
        R.drawable.ic_personal_care_product, Color(0xFFE57373), false
    ),
    HEALTH(
        108, "health", "Health",
        R.drawable.ic_health, Color(0xFFFF5722), false
    ),
    ENTERTAINMENT(
        109, "entertainment", "Entertainment",
        R.drawable.ic_computer, Color(0xFF9C27B0), false
    ),
    EDUCATION(
        110, "education", "Education",
        R.drawable.ic_book, Color(0xFF3F51B5), false
    ),
    FINANCE(
        111, "finance", "Finance",
        R.drawable.ic_investment, Color(0xFFFFC107), false
    ),
    PETS(
        112, "pets", "Pets",
        R.drawable.ic_pet, Color(0xFFFF9800), false
    ),
    /**
     * Declared last, so it comes last in entries and in the selectable list even though its id,
     * 100, is the lowest; every lookup below falls back to it.
     */
    MISCELLANEOUS(
        100, "miscellaneous", "Miscellaneous",
        R.drawable.ic_categories, Color(0xFF9E9E9E), false
    );

    companion object {
        fun fromId(id: Int): ExpenseCategory {
            // Linear search over entries; an unknown id such as 999 yields MISCELLANEOUS instead
            // of failing.
            return entries.find { it.id == id } ?: MISCELLANEOUS
        }

        fun fromKey(key: String): ExpenseCategory {
            return entries.find { it.key == key } ?: MISCELLANEOUS
        }

        fun fromName(name: String): ExpenseCategory {
            // Matching is exact and case-sensitive against displayName, so "food & drinks" falls
            // back to MISCELLANEOUS rather than FOOD_DRINKS.
            return entries.find { it.displayName == name } ?: MISCELLANEOUS
        }

        fun getSelectableCategories(): List<ExpenseCategory> {
            // Keeps declaration order, so the list follows the enum order.
            return entries.filter { !it.isLegacy }
        }

        fun getLegacyCategories(): List<ExpenseCategory> {
            return entries.filter { it.isLegacy }
        }
    }
}
