/*
 * Renders the export row, which asks the launcher for a new document under a time-stamped backup
 * name and is disabled while the shared busy flag is set.
 */
package com.fendato.shellpilot.ui.settings

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.fendato.shellpilot.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class SettingsExportItem(
    private val exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val busy: MutableState<Boolean>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        // While busy.value is true, onClick is null, so no second launch can start; reading the
        // flag here recomposes the row whenever it changes.
        SettingRow(
            title = stringResource(R.string.settings_export),
            subtitle = stringResource(R.string.settings_export_sub),
            enabled = !busy.value,
            showChevron = true,
            onClick = if (busy.value) null else remember(exportLauncher) {
                {
                    // Runs on each click, so the name carries the click's time rather than the
                    // composition's: eight date digits, a hyphen, then 24-hour hours and minutes.
                    val stamp = SimpleDateFormat("yyyyMMdd-HHmm", Locale.getDefault()).format(Date())
                    exportLauncher.launch("shellpilot-backup-$stamp.json")
                }
            }
        )
    }

}
