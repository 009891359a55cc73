/*
 * Renders the language row, showing the current AppLanguage as its value and raising the shared
 * dialog flag on click.
 */
package com.fendato.shellpilot.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.fendato.shellpilot.R
import com.fendato.shellpilot.data.AppLanguage

internal class SettingsLanguageItem(
    private val language: AppLanguage,
    private val showLanguageDialog: MutableState<Boolean>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        // Clicking only sets showLanguageDialog to true; clearing it is left to whatever reads the
        // flag.
        SettingRow(
            title = stringResource(R.string.settings_language),
            subtitle = stringResource(R.string.settings_language_sub),
            valueText = when (language) {
                // The when has no else, so it must cover every AppLanguage value; SYSTEM takes a
                // localized resource string while the two named languages use displayName().
                AppLanguage.SYSTEM -> stringResource(R.string.settings_language_system)
                AppLanguage.CHINESE -> AppLanguage.CHINESE.displayName()
                AppLanguage.ENGLISH -> AppLanguage.ENGLISH.displayName()
            },
            showChevron = true,
            onClick = remember { { showLanguageDialog.value = true } }
        )
    }

}
