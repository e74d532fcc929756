/*
 * Backs the settings screen, covering the default expense category, the notification toggle,
 * device sessions held in Firestore, and CSV export and import of expenses. Preference values
 * reach the screen through uiState, and the device list is loaded once when the ViewModel is
 * built. Import runs in two steps: parseCsv turns file text into entities, updateParsedExpense and
 * updateShowImportDialog hold them in importState, and importExpense writes them with the chosen
 * mode. Export and import report back through one-off events on uiEvent, which has no replay, so
 * an event emitted while nothing collects is dropped.
 */
package xyz.weldero.kakeibo.ui.settings

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import xyz.weldero.kakeibo.data.database.ExpenseEntity
import xyz.weldero.kakeibo.data.firestore.FirestoreService
import xyz.weldero.kakeibo.data.preferences.UserPreferences
import xyz.weldero.kakeibo.data.repository.SettingsRepository
import xyz.weldero.kakeibo.domain.expense.ExpenseCategory
import xyz.weldero.kakeibo.domain.model.DeviceDM

class SettingsViewModel(
    private val userPreferences: UserPreferences,
    private val settingsRepository: SettingsRepository,
    private val firestoreService: FirestoreService
) : ViewModel() {

    /**
     * combine emits only once each of the three preference flows has emitted; until then the
     * screen sees MISCELLANEOUS with notifications off. Collection stops five seconds after the
     * last subscriber leaves.
     */
    val uiState: StateFlow<SettingsUiState> = combine(
        userPreferences.defaultExpenseCategory,
        userPreferences.getCurrentDeviceId(),
        userPreferences.isNotificationEnabled(),
        ::SettingsUiState
    ).stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = SettingsUiState(
            category = ExpenseCategory.MISCELLANEOUS.id,//initial default category
            isNotificationEnabled = false
        )
    )

    private val _importState = MutableStateFlow(ImportUiState())
    val importState = _importState.asStateFlow()

    private val _uiEvent = MutableSharedFlow<SettingsScreenEvent>()
    val uiEvent = _uiEvent.asSharedFlow()

    private val _devices = MutableStateFlow<List<DeviceDM>>(emptyList())
    val devices: StateFlow<List<DeviceDM>> = _devices.asStateFlow()


    init {
        loadDevices()
    }

    /**
     * The list is fetched once, and neither logout method below reloads it.
     */
    private fun loadDevices() {
        viewModelScope.launch {
            _devices.value = firestoreService.getActiveDevices()
        }
    }

    fun logoutDevice(deviceId: String) {
        viewModelScope.launch {
            Log.d("LOGOUT", "Logout this device: $deviceId")
            firestoreService.deactivateDevice(deviceId)
        }
    }


    fun logoutAllDevices() {
        viewModelScope.launch {
            Log.d("LOGOUT", "Logout All Devices Before")
            firestoreService.deactivateAllDevices()
            Log.d("LOGOUT", "Logout All Devices After")
        }
    }

    fun saveDefaultCategory(categoryId: Int) {
        viewModelScope.launch {
            userPreferences.setDefaultExpenseCategory(categoryId)
        }
    }

    fun setEnableNotification(value: Boolean) {
        viewModelScope.launch {
            userPreferences.setNotificationEnabled(value)
        }
    }

    /**
     * update applies the copy atomically, so parsed rows and the dialog flag, changed from
     * separate calls, never overwrite each other.
     */
    fun updateParsedExpense(expenses: List<ExpenseEntity>) {
        _importState.update { state ->
            state.copy(
                parsedExpenses = expenses
            )
        }
    }

    fun updateShowImportDialog(value: Boolean) =
        _importState.update { state ->
            state.copy(showImportDialog = value)
        }



    /**
     * Wraps the value in quotes and doubles any quote inside, so say "hi" becomes "say ""hi""",
     * and commas or line breaks stay within one field.
     */
    fun escapeCsv(value: String): String {
        return "\"" + value.replace("\"", "\"\"") + "\""
    }

    /**
     * Reads back what generateCSVToExport writes, so an exported file imports unchanged: quoted
     * fields may hold commas, doubled quotes and line breaks, and an empty description is the null
     * it was exported from. A file in any other shape throws, for the caller to report.
     */
    fun parseCsv(csv: String): List<ExpenseEntity> {
        val rows = mutableListOf<List<String>>()
        var fields = mutableListOf<String>()
        val field = StringBuilder()
        var quoted = false
        var i = 0
        while (i < csv.length) {
            val c = csv[i]
            when {
                // Inside quotes a doubled quote is one literal quote; the extra increment skips
                // its second half.
                quoted && c == '"' && csv.getOrNull(i + 1) == '"' -> { field.append(c); i++ }
                // A lone quote only switches quoting on or off and is not kept in the field.
                c == '"' -> quoted = !quoted
                quoted -> field.append(c)
                // Carriage returns outside quotes are dropped, so CRLF files split into the same
                // rows as LF files.
                c == '\r' -> Unit
                c == ',' || c == '\n' -> {
                    fields.add(field.toString())
                    field.clear()
                    if (c == '\n') { rows.add(fields); fields = mutableListOf() }
                }
                else -> field.append(c)
            }
            i++
        }
        // Flushes a last row that has no trailing newline; output from generateCSVToExport ends
        // with a newline, so no empty row is added.
        if (field.isNotEmpty() || fields.isNotEmpty()) rows.add(fields + field.toString())
        // An empty input has no first row and fails here too, throwing IllegalArgumentException.
        require(rows.firstOrNull()?.joinToString(",") == "Id,Description,Amount,CategoryId,Date,CreatedAt,ModifiedAt,SyncState")
        return rows.drop(1).map { f ->
            require(f.size == 8)
            ExpenseEntity(
                id = f[0],
                amount = f[2].toLong(),
                categoryID = f[3].toInt(),
                description = f[1].ifEmpty { null },
                expenseDate = f[4].toLong(),
                createdAt = f[5].toLong(),
                modifiedAt = f[6].toLong(),
                syncState = f[7].toInt()
            )
        }
    }

    fun importExpense(expenses: List<ExpenseEntity>, mode: ImportMode) {
        viewModelScope.launch {
            when (mode) {
                ImportMode.MERGE -> {
                    // The message shows the count returned by importWithIgnore, which can be lower
                    // than expenses.size.
                    val insertedCount = settingsRepository.importWithIgnore(expenses)
                    _uiEvent.emit(
                        SettingsScreenEvent.ShowMessage("Imported $insertedCount Successfully")
                    )
                }

                ImportMode.REPLACE -> {
                    // Firestore expenses are deleted before the local replace; if the delete
                    // throws, the coroutine ends and local data is left as it was.
                    firestoreService.deleteAllExpensesFromFirestore()
                    val count = settingsRepository.importWithReplace(expenses)
                    _uiEvent.emit(
                        SettingsScreenEvent.ShowMessage("All data replaced successfully ($count)")
                    )
                }
            }
        }
    }

    fun generateCSVToExport() {
        viewModelScope.launch {
            val allExpense = settingsRepository.getExpenseForExport()
            val csvBuilder = StringBuilder()
            //Header
            csvBuilder.appendLine("Id,Description,Amount,CategoryId,Date,CreatedAt,ModifiedAt,SyncState")
            //Data
            allExpense.forEach { expense ->
                val line = listOf(
                    expense.id,
                    escapeCsv(expense.description ?: ""),
                    expense.amount,
                    expense.categoryID,
                    expense.expenseDate,
                    expense.createdAt,
                    expense.modifiedAt,
                    expense.syncState
                ).joinToString(",")
                csvBuilder.appendLine(line)
            }
            // The file event is emitted before the success message, and a collector receives them
            // in that order.
            _uiEvent.emit(
                SettingsScreenEvent.SaveExportedFileToCSV(csvBuilder.toString())
            )
            _uiEvent.emit(
                SettingsScreenEvent.ShowMessage("Exported Successfully")
            )
        }
    }
}
