/*
 * Shows a Compose dialog that loads the API key for the AI provider chosen in settings and then
 * renders one of three states: a spinner while the key is read, a prompt to open settings when no
 * key exists, or the assistant panel. The panel switches between two modes with `ModeButton`.
 * `generate` and `explain` check the key and the `loading` flag, launch a coroutine on the
 * dialog's scope that calls the matching provider client, and then write either the text or an
 * `AiOutcome.Err` back into remembered state. That state includes `loading` and `error`, which
 * both modes share, so only one request runs at a time and an error from one mode stays visible in
 * the other until the next request clears it.
 */
package com.fendato.shellpilot.terminal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.fendato.shellpilot.R
import com.fendato.shellpilot.ai.AiKeyStore
import com.fendato.shellpilot.ai.AiOutcome
import com.fendato.shellpilot.ai.AiProvider
import com.fendato.shellpilot.ai.DeepSeekClient
import com.fendato.shellpilot.ai.GlmClient
import com.fendato.shellpilot.data.SettingsStore
import com.fendato.shellpilot.ui.theme.JetBrainsMono
import kotlinx.coroutines.launch

/** AI assistant overlay: generate a command from a natural-language request,
 *  optionally send it, or explain the session's recent output. The provider
 *  comes from the settings store. */
@Composable
fun AiDialog(
    keyStore: AiKeyStore,
    connected: Boolean,
    recentLines: List<String>,
    onSendCommand: (String) -> Unit,
    onOpenSettings: () -> Unit,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // The provider id is collected as state, so changing the provider in settings recomposes the
    // dialog and restarts the key lookup below.
    val providerId by SettingsStore.get(context).aiProviderId.collectAsState()
    val provider = AiProvider.fromId(providerId)
    // A null `apiKey` is ambiguous on its own: it means either "not read yet" or "no key stored",
    // and `keyChecked` tells the two apart.
    var apiKey by remember { mutableStateOf<String?>(null) }
    var keyChecked by remember { mutableStateOf(false) }
    var mode by remember { mutableStateOf(AiMode.Command) }
    var request by remember { mutableStateOf("") }
    var command by remember { mutableStateOf("") }
    var explanation by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    // This one error slot serves both modes; each new request resets it to null before launching.
    var error by remember { mutableStateOf<AiOutcome.Err?>(null) }

    // Keyed on `provider`, so a provider change clears `keyChecked` first and the spinner shows
    // instead of the old provider's key state.
    LaunchedEffect(provider) {
        keyChecked = false
        apiKey = keyStore.get(provider)
        keyChecked = true
    }

    // Returns silently without a key or while a request is in flight; `loading` is set before the
    // launch, so a second tap in the meantime is ignored.
    fun generate() {
        val key = apiKey ?: return
        if (loading) return
        loading = true
        error = null
        scope.launch {
            // This `when` is used as a value, so it must cover every `AiProvider`; a new provider
            // needs a branch here and in `explain`.
            val result = when (provider) {
                AiProvider.Zhipu -> GlmClient.generateCommand(key, request)
                AiProvider.DeepSeek -> DeepSeekClient.generateCommand(key, request)
            }
            // On failure the previously generated `command` is kept, so the old command stays
            // sendable next to the error.
            when (result) {
                is AiOutcome.Ok -> command = result.text
                is AiOutcome.Err -> error = result
            }
            // Reached after either outcome, which re-enables the buttons.
            loading = false
        }
    }

    fun explain() {
        val key = apiKey ?: return
        if (loading) return
        // Only the last 4000 characters of the joined text are kept. For example, 5000 joined
        // characters keep indexes 1000 to 4999, so the first kept line may start mid-line.
        val output = recentLines.joinToString("\n").takeLast(4000)
        // Blank or empty output is reported locally: no request is made and `loading` is never
        // set.
        if (output.isBlank()) {
            error = AiOutcome.Err(R.string.terminal_ai_no_output)
            return
        }
        loading = true
        error = null
        // Unlike `command` in `generate`, the old explanation is cleared up front, so a failed
        // explain shows only the error.
        explanation = ""
        scope.launch {
            val result = when (provider) {
                AiProvider.Zhipu -> GlmClient.explainError(key, output)
                AiProvider.DeepSeek -> DeepSeekClient.explainError(key, output)
            }
            when (result) {
                is AiOutcome.Ok -> explanation = result.text
                is AiOutcome.Err -> error = result
            }
            loading = false
        }
    }

    // The confirm slot only dismisses. Sending a command goes through `onSendCommand`, and this
    // dialog does not close itself afterwards.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_cancel)) } },
        title = { Text(stringResource(R.string.terminal_ai_title)) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Order matters: `keyChecked` is tested first, so the null `apiKey` seen during
                // loading is not shown as a missing key.
                when {
                    !keyChecked -> Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(modifier = Modifier.size(20.dp))
                        Spacer(Modifier.width(8.dp))
                        Text(stringResource(R.string.common_loading))
                    }

                    apiKey == null -> {
                        Text(stringResource(R.string.terminal_ai_no_key, provider.keyLabel))
                        // The dialog is dismissed before settings are opened.
                        Button(onClick = {
                            onDismiss()
                            onOpenSettings()
                        }) { Text(stringResource(R.string.terminal_ai_open_settings)) }
                    }

                    else -> {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            ModeButton(
                                label = stringResource(R.string.terminal_ai_mode_command),
                                selected = mode == AiMode.Command,
                            ) { mode = AiMode.Command }
                            ModeButton(
                                label = stringResource(R.string.terminal_ai_mode_explain),
                                selected = mode == AiMode.Explain,
                            ) { mode = AiMode.Explain }
                        }
                        // Shows which provider the next request will use, with the name taken from
                        // `provider.displayName`.
                        Text(
                            stringResource(R.string.terminal_ai_provider, provider.displayName),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )

                        if (mode == AiMode.Command) {
                            OutlinedTextField(
                                value = request,
                                onValueChange = { request = it },
                                label = { Text(stringResource(R.string.terminal_ai_request_label)) },
                                placeholder = { Text(stringResource(R.string.terminal_ai_request_hint)) },
                                modifier = Modifier.fillMaxWidth(),
                                maxLines = 4,
                                minLines = 2,
                            )
                            // Disabled for a blank request or while loading; `generate` repeats
                            // the loading check itself.
                            Button(
                                onClick = { generate() },
                                enabled = request.isNotBlank() && !loading,
                            ) { Text(stringResource(R.string.terminal_ai_generate)) }
                            // The result field appears after the first successful generation and
                            // can be edited; clearing it to empty hides it again.
                            if (command.isNotEmpty()) {
                                OutlinedTextField(
                                    value = command,
                                    onValueChange = { command = it },
                                    label = { Text(stringResource(R.string.terminal_ai_command_label)) },
                                    singleLine = true,
                                    textStyle = MaterialTheme.typography.bodyMedium.copy(fontFamily = JetBrainsMono),
                                    modifier = Modifier.fillMaxWidth(),
                                )
                                // Sends the trimmed text, so surrounding whitespace from the model
                                // or from edits is dropped. The button also requires a connected
                                // session.
                                Button(
                                    onClick = { onSendCommand(command.trim()) },
                                    enabled = command.isNotBlank() && connected && !loading,
                                ) { Text(stringResource(R.string.terminal_ai_use)) }
                                // Explains why the send button is disabled while there is no
                                // connection.
                                if (!connected) {
                                    Text(
                                        stringResource(R.string.terminal_ai_not_connected),
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                            }
                        } else {
                            Text(stringResource(R.string.terminal_ai_explain_hint))
                            // No output check happens here; `explain` itself reports the no-output
                            // error when the recent lines are blank.
                            Button(onClick = { explain() }, enabled = !loading) {
                                Text(stringResource(R.string.terminal_ai_explain_run))
                            }
                            // The text is selectable so the explanation can be copied.
                            if (explanation.isNotEmpty()) {
                                SelectionContainer {
                                    Text(explanation, style = MaterialTheme.typography.bodyMedium)
                                }
                            }
                        }

                        // This progress row appears in both modes because `loading` is shared.
                        if (loading) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                CircularProgressIndicator(modifier = Modifier.size(20.dp))
                                Spacer(Modifier.width(8.dp))
                                Text(stringResource(R.string.terminal_ai_thinking))
                            }
                        }
                        // Stays visible across mode switches until the next generate or explain
                        // call resets it.
                        error?.let {
                            Text(
                                stringResource(it.messageRes, *it.formatArgs.toTypedArray()),
                                color = MaterialTheme.colorScheme.error,
                            )
                        }
                    }
                }
            }
        },
    )
}

@Composable
private fun ModeButton(label: String, selected: Boolean, onClick: () -> Unit) {
    // Selection is shown only by color: primary for the active mode, `surfaceContainer` for the
    // other one.
    val colors = if (selected) {
        ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.primary,
            contentColor = MaterialTheme.colorScheme.onPrimary,
        )
    } else {
        ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainer,
            contentColor = MaterialTheme.colorScheme.onSurface,
        )
    }
    Button(onClick = onClick, colors = colors) { Text(label) }
}
