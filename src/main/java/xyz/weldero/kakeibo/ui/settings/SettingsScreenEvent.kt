package xyz.weldero.kakeibo.ui.settings

/**
 * One-off screen events. The class is sealed, so a when expression over them must handle every
 * case.
 */
sealed class SettingsScreenEvent {

    // ---------------------------------------------------
    //  When CSV has been generated and must be saved
    // ---------------------------------------------------
    data class SaveExportedFileToCSV(val csv: String) : SettingsScreenEvent()

    // ---------------------------------------------------
    //  Show any message (errors, success, warnings)
    // ---------------------------------------------------
    data class ShowMessage(val message: String) : SettingsScreenEvent()
}
