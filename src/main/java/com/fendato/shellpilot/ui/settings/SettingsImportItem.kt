/*
 * Renders the import row, which opens the launcher with a JSON MIME filter and is disabled while
 * the shared busy flag is set.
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

internal class SettingsImportItem(
    private val importLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val busy: MutableState<Boolean>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        // The launcher input is the array of accepted MIME types, here only application/json;
        // keying remember on the launcher reuses one lambda until a different launcher is passed,
        // and a set busy flag gives a null handler instead.
        SettingRow(
            title = stringResource(R.string.settings_import),
            subtitle = stringResource(R.string.settings_import_sub),
            enabled = !busy.value,
            showChevron = true,
            onClick = if (busy.value) null else remember(importLauncher) {
                { importLauncher.launch(arrayOf("application/json")) }
            }
        )
    }

}
