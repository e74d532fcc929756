/*
 * Keeps the user's settings in one Preferences DataStore file, with a Flow to read each setting
 * and a suspend setter to write it. Every getter maps the same dataStore.data stream, so any edit,
 * even of another key, makes each collector receive its value again. A missing key yields the
 * getter's default, and clearAllPreferences returns every getter to that default. Enum settings
 * are stored as their constant names and read back with valueOf.
 */
package xyz.weldero.kakeibo.data.preferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.preferencesDataStoreFile
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import xyz.weldero.kakeibo.domain.expense.ExpenseCategory
import xyz.weldero.kakeibo.domain.model.ViewMode
import xyz.weldero.kakeibo.ui.chart.TimePeriod

/**
 * Defaults match the callers' initial values: logged out, notifications off, MONTHLY views and
 * MISCELLANEOUS as the default category.
 */
class UserPreferences(context: Context) {

    /**
     * One store per instance: Koin makes this class a single, so the app has one store for the
     * file, and a new application (as each Robolectric test makes) gets a store of its own.
     */
    private val dataStore: DataStore<Preferences> =
        PreferenceDataStoreFactory.create { context.preferencesDataStoreFile("user_preferences") }

    fun isLoggedIn(): Flow<Boolean> = dataStore.data.map { it[IS_LOGGED_IN] ?: false }

    suspend fun setLoggedIn(value: Boolean) {
        // edit applies the change atomically and suspends until the file is written, so a read
        // after this call sees the new value.
        dataStore.edit { it[IS_LOGGED_IN] = value }
    }

    /**
     * Has no default: it emits null until setCurrentDeviceId runs, and again after
     * clearAllPreferences.
     */
    fun getCurrentDeviceId(): Flow<String?> = dataStore.data.map { it[CURRENT_DEVICE_ID] }

    suspend fun setCurrentDeviceId(deviceId: String) {
        dataStore.edit { it[CURRENT_DEVICE_ID] = deviceId }
    }

    fun isNotificationEnabled(): Flow<Boolean> =
        dataStore.data.map { it[NOTIFICATION_ENABLED] ?: false }

    suspend fun setNotificationEnabled(value: Boolean) {
        dataStore.edit { it[NOTIFICATION_ENABLED] = value }
    }

    /**
     * The constant's name is what gets stored, so renaming a ViewMode constant makes valueOf throw
     * on a value saved under the old name.
     */
    val timeFilterMode: Flow<ViewMode> = dataStore.data.map { preferences ->
        preferences[TIME_FILTER_MODE]?.let { ViewMode.valueOf(it) } ?: ViewMode.MONTHLY
    }

    suspend fun setTimeFilterMode(mode: ViewMode) {
        dataStore.edit { it[TIME_FILTER_MODE] = mode.name }
    }

    /**
     * Uses the same name-based storage as timeFilterMode, so TimePeriod constants must keep their
     * names.
     */
    val chartScreenTimeFilter: Flow<TimePeriod> = dataStore.data.map { preferences ->
        preferences[CHART_SCREEN_TIME_FILTER]?.let { TimePeriod.valueOf(it) } ?: TimePeriod.MONTHLY
    }

    suspend fun setChartScreenTimeFilter(period: TimePeriod) {
        dataStore.edit { it[CHART_SCREEN_TIME_FILTER] = period.name }
    }

    val defaultExpenseCategory: Flow<Int> = dataStore.data.map {
        it[DEFAULT_EXPENSE_CATEGORY] ?: ExpenseCategory.MISCELLANEOUS.id
    }

    suspend fun setDefaultExpenseCategory(categoryId: Int) {
        dataStore.edit { it[DEFAULT_EXPENSE_CATEGORY] = categoryId }
    }

    suspend fun saveProfileImagePath(path: String) {
        dataStore.edit { it[PROFILE_IMAGE_PATH] = path }
    }

    /**
     * Reads once with first() instead of returning a Flow, and returns null when no path has been
     * saved.
     */
    suspend fun getProfileImagePath(): String? = dataStore.data.first()[PROFILE_IMAGE_PATH]

    suspend fun clearAllPreferences() {
        dataStore.edit { it.clear() }
    }

    /**
     * The string names are the keys in the file: if one changes, the old value is no longer read
     * and the getter falls back to its default.
     */
    private companion object {
        val IS_LOGGED_IN = booleanPreferencesKey("is_logged_in")
        val CURRENT_DEVICE_ID = stringPreferencesKey("current_device_id")
        val NOTIFICATION_ENABLED = booleanPreferencesKey("notification_enabled")
        val TIME_FILTER_MODE = stringPreferencesKey("time_filter_mode")
        val CHART_SCREEN_TIME_FILTER = stringPreferencesKey("chart_screen_time_filter")
        val DEFAULT_EXPENSE_CATEGORY = intPreferencesKey("default_expense_category")
        val PROFILE_IMAGE_PATH = stringPreferencesKey("profile_image_path")
    }
}
