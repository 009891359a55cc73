/*
 * Renders the button that saves a CloudCone instance ID typed into shared state. On click it
 * launches a coroutine in the caller's scope. That coroutine saves the trimmed input through the
 * view model, copies it into ccInstanceId, closes the dialog flag and fills the result title and
 * message.
 */
package com.fendato.shellpilot.ui.settings

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.fendato.shellpilot.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CloudConeSaveButton(
    private val scope: CoroutineScope,
    private val viewModel: SettingsViewModel,
    private val context: Context,
    private val ccInstanceInput: MutableState<String>,
    private val ccInstanceId: MutableState<String>,
    private val ccInstanceDialog: MutableState<Boolean>,
    private val resultTitle: MutableState<String>,
    private val resultMessage: MutableState<String>
) {
    @Composable
    fun Content() {
        // Whitespace-only input such as "   " disables the button, so a trimmed save value is
        // never empty.
        val enabled = ccInstanceInput.value.isNotBlank()
        TextButton(
            enabled = enabled,
            onClick = {
                scope.launch {
                    // Input is trimmed here and again below, so " 42 " is stored as "42" in both
                    // places. Local state changes only after this suspend call returns; if it
                    // throws, the rest of the block is skipped.
                    viewModel.saveCloudConeInstanceId(ccInstanceInput.value.trim())
                    ccInstanceId.value = ccInstanceInput.value.trim()
                    ccInstanceDialog.value = false
                    showResult(
                        resultTitle,
                        resultMessage,
                        context.getString(R.string.settings_saved),
                        context.getString(R.string.settings_cc_instance_saved_text)
                    )
                }
            }
        ) {
            Text(stringResource(R.string.common_save))
        }
    }
}
