/*
 * Shows the settings row for the CloudCone API key, whose value text reports only whether a key is
 * set, never the key itself. All state is held in MutableState objects passed in by the caller.
 */
package com.fendato.shellpilot.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.fendato.shellpilot.R

internal class CloudConeKeyItem(
    private val ccKeySet: MutableState<Boolean>,
    private val ccInput: MutableState<String>,
    private val ccVisible: MutableState<Boolean>,
    private val ccField: MutableState<CcField?>
) {
    @Composable
    fun LazyItemScope.Content() {
        SettingRow(
            title = "CloudCone API Key",
            subtitle = stringResource(R.string.settings_cc_key_sub),
            valueText = stringResource(if (ccKeySet.value) R.string.common_set else R.string.common_not_set),
            showChevron = true,
            onClick = {
                ccInput.value = ""
                ccVisible.value = false
                ccField.value = CcField.Key
            }
        )
    }
}
