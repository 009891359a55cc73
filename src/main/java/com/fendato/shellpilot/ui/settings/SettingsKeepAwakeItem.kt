/*
 * Renders the keep-screen-awake switch, showing the observed setting and forwarding each toggle to
 * the view model.
 */
package com.fendato.shellpilot.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.fendato.shellpilot.R

internal class SettingsKeepAwakeItem(
    private val viewModel: SettingsViewModel,
    private val keepAwake: State<Boolean>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        // The switch holds no state of its own: it shows keepAwake.value, so a toggle appears only
        // once setKeepAwake changes what that State reports.
        SettingSwitchRow(
            title = stringResource(R.string.settings_keep_awake),
            subtitle = stringResource(R.string.settings_keep_awake_sub),
            checked = keepAwake.value,
            onCheckedChange = remember(viewModel) { { viewModel.setKeepAwake(it) } }
        )
    }

}
