/*
 * Lays out the settings screen as a list of cards fed by SettingsViewModel and ProfileViewModel,
 * and links them to system pickers through activity-result launchers. Export takes three steps:
 * the Export button asks the view model for the CSV, the view model answers with a
 * SaveExportedFileToCSV event, and the screen keeps that text in exportCsv before opening a save
 * dialog whose result writes it. Import runs the other way: a picked file is read and parsed, the
 * expenses and a dialog flag go into importState, and the dialog's buttons hand them to
 * importExpense. View-model messages and failed imports surface through onShowMessage.
 */
package xyz.weldero.kakeibo.ui.settings

import android.Manifest
import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.text.DateFormat
import java.util.Date
import org.koin.androidx.compose.koinViewModel
import xyz.weldero.kakeibo.domain.expense.ExpenseCategory
import xyz.weldero.kakeibo.ui.expense.components.ExpensePickerBottomSheet
import xyz.weldero.kakeibo.ui.theme.adaptiveGradient
import xyz.weldero.kakeibo.worker.hasNotificationPermission

/**
 * The view models default to Koin-provided instances, so callers pass only layout padding and
 * navigation callbacks; onShowMessage is the one path by which this screen reports errors and
 * view-model messages.
 */
@Composable
fun SettingScreen(
    padding: PaddingValues,
    onShowMessage: (String) -> Unit,
    onPrivacyClick: () -> Unit,
    onLicenseClick: () -> Unit,
    onHelpSupportClicked: () -> Unit,
    settingsViewModel: SettingsViewModel = koinViewModel(),
    profileViewModel: ProfileViewModel = koinViewModel(),
) {
    val context = LocalContext.current
    val state by settingsViewModel.uiState.collectAsStateWithLifecycle()
    val importState by settingsViewModel.importState.collectAsStateWithLifecycle()
    val devices by settingsViewModel.devices.collectAsStateWithLifecycle()
    val user by profileViewModel.userState.collectAsStateWithLifecycle()
    val profileImagePath by profileViewModel.profileImagePath.collectAsStateWithLifecycle()
    // Decoded again only when the stored path changes, that is after a new pick.
    val profileImage = remember(profileImagePath) {
        // BitmapFactory.decodeFile returns null for a file it cannot decode, so a broken image
        // falls back to the account icon below, as does a null path.
        profileImagePath?.let { BitmapFactory.decodeFile(it) }?.asImageBitmap()
    }
    var showCategorySheet by remember { mutableStateOf(false) }
    // The export text waits here while the user chooses where to save it.
    var exportCsv by remember { mutableStateOf("") }

    // The result uri is null when the user backs out, and then nothing changes; otherwise the uri
    // goes to the view model along with the context.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        uri?.let { profileViewModel.onProfileImageSelected(context, it) }
    }
    // Whatever the user answers is saved as the switch state, so a denial leaves the reminder off.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        settingsViewModel.setEnableNotification(granted)
    }
    // runCatching turns any exception from opening, reading or parsing into one message. Only a
    // successful parse stores the expenses and then raises the dialog flag, in that order, so the
    // dialog opens with its data in place. A cancelled pick does nothing.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            // A file not in the exported format is reported, not imported.
            runCatching {
                // use closes the reader, and with it the stream, after readText, even when reading
                // throws.
                val csv = context.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }
                settingsViewModel.parseCsv(csv.orEmpty())
            }.onSuccess { expenses ->
                settingsViewModel.updateParsedExpense(expenses)
                settingsViewModel.updateShowImportDialog(true)
            }.onFailure {
                onShowMessage("Not a valid export file")
            }
        }
    }
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri ->
        if (uri != null) {
            // exportCsv was set just before this dialog opened, so it holds the latest export;
            // toByteArray encodes it as UTF-8, and use closes the stream after writing. A
            // cancelled save writes nothing.
            context.contentResolver.openOutputStream(uri)?.use { it.write(exportCsv.toByteArray()) }
        }
    }

    // Keyed on Unit, the collector starts once when the screen enters composition and is cancelled
    // when it leaves.
    LaunchedEffect(Unit) {
        settingsViewModel.uiEvent.collect { event ->
            when (event) {
                is SettingsScreenEvent.SaveExportedFileToCSV -> {
                    // The text must be stored before launch, because the save result arrives later
                    // in the callback above and reads exportCsv then; the file name is only a
                    // suggestion the user can change.
                    exportCsv = event.csv
                    exportLauncher.launch("kakeibo_expenses.csv")
                }

                is SettingsScreenEvent.ShowMessage -> onShowMessage(event.message)
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(adaptiveGradient())
            .padding(padding)
            .padding(8.dp)
    ) {
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                SettingsCard(title = "Profile") {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // One modifier is shared by the photo and the fallback icon, so both
                        // appear as the same 64 dp circle and both open the image-only photo
                        // picker.
                        val pickImage = Modifier
                            .size(64.dp)
                            .clip(CircleShape)
                            .clickable {
                                imagePicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                            }
                        if (profileImage != null) {
                            Image(
                                bitmap = profileImage,
                                contentDescription = "Profile image",
                                modifier = pickImage,
                                contentScale = ContentScale.Crop
                            )
                        } else {
                            Icon(Icons.Default.AccountCircle, contentDescription = "Profile image", modifier = pickImage)
                        }
                        Spacer(modifier = Modifier.width(16.dp))
                        // Blank when no user or no email is loaded.
                        Text(user?.email ?: "", style = MaterialTheme.typography.bodyLarge)
                    }
                }
            }

            item {
                SettingsCard(title = "Preferences") {
                    // state.category holds a category id; fromId maps it to the icon, tint and
                    // name shown in the row.
                    val category = ExpenseCategory.fromId(state.category)
                    // A tap anywhere on the row opens the category sheet drawn at the end of the
                    // screen.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { showCategorySheet = true },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("Default category", modifier = Modifier.weight(1f))
                        Icon(
                            painter = painterResource(category.iconRes),
                            contentDescription = null,
                            modifier = Modifier.size(24.dp),
                            tint = category.color
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(category.displayName)
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Daily reminder", modifier = Modifier.weight(1f))
                        Switch(
                            checked = state.isNotificationEnabled,
                            onCheckedChange = { checked ->
                                // From Android 13 on, switching on first asks for the permission
                                // and the answer decides the switch.
                                if (checked && !hasNotificationPermission(context)) {
                                    permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                                } else {
                                    // Switching off, or switching on while the permission is
                                    // already held, saves the choice at once.
                                    settingsViewModel.setEnableNotification(checked)
                                }
                            }
                        )
                    }
                }
            }

            item {
                SettingsCard(title = "Data") {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(
                            onClick = { importLauncher.launch(arrayOf("text/*")) },
                            modifier = Modifier.weight(1f),
                            content = ComposableSingletonsSettingScreen.importLabel
                        )
                        Button(
                            onClick = settingsViewModel::generateCSVToExport,
                            modifier = Modifier.weight(1f),
                            content = ComposableSingletonsSettingScreen.exportLabel
                        )
                    }
                }
            }

            item {
                SettingsCard(title = "Devices") {
                    devices.forEach { device ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(modifier = Modifier.weight(1f)) {
                                // The entry whose id matches currentDeviceId is marked as this
                                // device.
                                Text(
                                    text = if (device.id == state.currentDeviceId) "${device.name} (this device)" else device.name
                                )
                                Text(
                                    text = "Last seen " + DateFormat.getDateTimeInstance().format(Date(device.lastSeen)),
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                            // Each row logs out just its own device by id; the text button below
                            // covers every device at once.
                            IconButton(
                                onClick = { settingsViewModel.logoutDevice(device.id) },
                                content = ComposableSingletonsSettingScreen.logoutDeviceIcon
                            )
                        }
                    }
                    TextButton(onClick = settingsViewModel::logoutAllDevices) {
                        Text("Log out all devices", color = MaterialTheme.colorScheme.error)
                    }
                }
            }

            item {
                SettingsCard(title = "About") {
                    SettingsLinkRow(title = "Privacy Policy", onClick = onPrivacyClick)
                    SettingsLinkRow(title = "Licenses", onClick = onLicenseClick)
                    SettingsLinkRow(title = "Help & Support", onClick = onHelpSupportClicked)
                }
            }
        }
    }

    // Picking a category saves its id as the default and closes the sheet; dismissing closes it
    // with no change.
    if (showCategorySheet) {
        ExpensePickerBottomSheet(
            selectedCategory = state.category,
            onCategorySelected = { category ->
                settingsViewModel.saveDefaultCategory(category.id)
                showCategorySheet = false
            },
            onDismiss = { showCategorySheet = false }
        )
    }

    // The confirm button is Merge and the dismiss button is Replace All; each imports
    // importState.parsedExpenses with its mode and then hides the dialog. A tap outside only hides
    // it and imports nothing.
    if (importState.showImportDialog) {
        AlertDialog(
            onDismissRequest = { settingsViewModel.updateShowImportDialog(false) },
            confirmButton = {
                TextButton(
                    onClick = {
                        settingsViewModel.importExpense(importState.parsedExpenses, ImportMode.MERGE)
                        settingsViewModel.updateShowImportDialog(false)
                    },
                    content = ComposableSingletonsSettingScreen.mergeLabel
                )
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        settingsViewModel.importExpense(importState.parsedExpenses, ImportMode.REPLACE)
                        settingsViewModel.updateShowImportDialog(false)
                    },
                    content = ComposableSingletonsSettingScreen.replaceAllLabel
                )
            },
            title = ComposableSingletonsSettingScreen.importDialogTitle,
            text = ComposableSingletonsSettingScreen.importDialogText
        )
    }
}

/**
 * The title and each child emitted by content share one Column, so the 12 dp spacing also
 * separates the content's own rows.
 */
@Composable
fun SettingsCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        tonalElevation = 4.dp,
        shape = RoundedCornerShape(16.dp)
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyLarge)
            content()
        }
    }
}

/**
 * The whole row is the tap target; the auto-mirrored arrow flips to point left in right-to-left
 * layouts.
 */
@Composable
fun SettingsLinkRow(title: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() },
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(title, modifier = Modifier.weight(1f))
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
    }
}
