/*
 * Renders the AI provider row, showing the current provider's displayName as its value and raising
 * the shared dialog flag on click.
 */
package com.fendato.shellpilot.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.fendato.shellpilot.R
import com.fendato.shellpilot.ai.AiProvider

internal class SettingsProviderItem(
                private val provider: AiProvider,
                private val showProviderDialog: MutableState<Boolean>,
            ) : @Composable (LazyItemScope) -> Unit {
                @Composable
                override fun invoke(item: LazyItemScope) {
                    // The unkeyed remember keeps the first click lambda for as long as this row
                    // stays in composition; it only sets showProviderDialog to true and never
                    // clears it.
                    SettingRow(
                        title = stringResource(R.string.settings_ai_provider),
                        subtitle = stringResource(R.string.settings_ai_provider_sub),
                        valueText = provider.displayName,
                        showChevron = true,
                        onClick = remember { { showProviderDialog.value = true } }
                    )
                }

            }
