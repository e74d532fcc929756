package xyz.weldero.kakeibo.ui.util.skeleton

import java.time.LocalDate

/**
 * Dates are stored as epoch days. The UI text is ISO (yyyy-MM-dd) because HomeViewModel sorts its
 * day groups by that text, so it has to sort as the dates do.
 */
object DateUtils {
    fun localDateToUiString(date: LocalDate): String = date.toString()

    fun localDateToEpochDay(date: LocalDate): Long = date.toEpochDay()

    fun epochDayToLocalDate(epochDay: Long): LocalDate = LocalDate.ofEpochDay(epochDay)
}
