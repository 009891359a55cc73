/*
 * Shows the DeepSeek key row, whose value text states only whether a key is set. Clicking empties
 * keyInput and sets keyVisible to false. It then sets keyDialogProvider to AiProvider.DeepSeek.
 * ZhipuKeyItem takes states of the same types, so the provider value is what tells the two rows'
 * clicks apart.
 */
package com.fendato.shellpilot.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.fendato.shellpilot.R
import com.fendato.shellpilot.ai.AiProvider

internal class DeepSeekKeyItem(
    private val deepseekKeySet: MutableState<Boolean>,
    private val keyInput: MutableState<String>,
    private val keyVisible: MutableState<Boolean>,
    private val keyDialogProvider: MutableState<AiProvider?>
) {
    @Composable
    fun LazyItemScope.Content() {
        SettingRow(
            title = AiProvider.DeepSeek.keyLabel,
            subtitle = stringResource(R.string.settings_deepseek_key_sub),
            valueText = stringResource(if (deepseekKeySet.value) R.string.common_set else R.string.common_not_set),
            showChevron = true,
            onClick = {
                keyInput.value = ""
                keyVisible.value = false
                keyDialogProvider.value = AiProvider.DeepSeek
            }
        )
    }
}
