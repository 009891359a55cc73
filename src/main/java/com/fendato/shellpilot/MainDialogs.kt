package com.fendato.shellpilot

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.fendato.shellpilot.data.Server
import com.fendato.shellpilot.ui.ConnectState
import com.fendato.shellpilot.ui.icons.ShellPilotIcons
import com.fendato.shellpilot.ui.theme.monoDataStyle
import com.fendato.shellpilot.ui.theme.warning

/** 连接前输入密码；可选记住密码 */
@Composable
fun PasswordPromptDialog(
    server: Server,
    onDismiss: () -> Unit,
    onSubmit: (password: String, remember: Boolean) -> Unit,
) {
    var password by remember(server.id) { mutableStateOf("") }
    var rememberPw by remember(server.id) { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.main_password_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "${server.name}  ·  ${server.username}@${server.host}:${server.port}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = { Text(stringResource(R.string.main_password_label)) },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    modifier = Modifier.fillMaxWidth(),
                )
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxWidth().clickable { rememberPw = !rememberPw },
                ) {
                    Checkbox(checked = rememberPw, onCheckedChange = { rememberPw = it })
                    Text(stringResource(R.string.main_password_remember))
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onSubmit(password, rememberPw) }, enabled = password.isNotEmpty()) {
                Text(stringResource(R.string.common_connect))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_cancel)) }
        },
    )
}

/** 「+」新开 tab：选择要连接的服务器 */
@Composable
fun TabServerPickerDialog(
    servers: List<Server>,
    onDismiss: () -> Unit,
    onSelect: (Server) -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.main_new_tab)) },
        text = {
            LazyColumn(modifier = Modifier.heightIn(max = 360.dp)) {
                items(servers, key = { it.id }) { server ->
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onSelect(server) }
                            .padding(vertical = 10.dp),
                    ) {
                        Icon(
                            painterResource(ShellPilotIcons.server), contentDescription = null,
                            modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary,
                        )
                        Column {
                            Text(server.name, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.SemiBold)
                            Text(
                                "${server.username}@${server.host}:${server.port}",
                                style = monoDataStyle,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_cancel)) }
        },
    )
}

/** 主机密钥确认：首次连接（信任）或密钥已变更（警告，显示新旧指纹） */
@Composable
fun HostKeyDialog(
    prompt: ConnectState.HostKeyPrompt,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    val address = if (prompt.port == 22) prompt.host else "${prompt.host}:${prompt.port}"
    val old = prompt.oldFingerprint
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = {
            Icon(
                painterResource(if (old != null) ShellPilotIcons.errorCircle else ShellPilotIcons.key),
                contentDescription = null,
                tint = if (old != null) MaterialTheme.colorScheme.warning else MaterialTheme.colorScheme.primary,
            )
        },
        title = {
            Text(
                stringResource(if (old != null) R.string.main_hostkey_title_changed else R.string.main_hostkey_title_verify),
                style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold,
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    if (old != null) stringResource(R.string.main_hostkey_changed_text, address)
                    else stringResource(R.string.main_hostkey_first_text, address),
                    style = MaterialTheme.typography.bodyMedium,
                )
                prompt.jumpHostName?.let {
                    Text(
                        stringResource(R.string.main_hostkey_jump_host, it),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                if (old != null) {
                    FingerprintBlock(stringResource(R.string.main_hostkey_old_fingerprint), old)
                    FingerprintBlock(stringResource(R.string.main_hostkey_new_fingerprint), prompt.fingerprint)
                } else {
                    FingerprintBlock(stringResource(R.string.main_hostkey_fingerprint), prompt.fingerprint)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text(stringResource(if (old != null) R.string.main_hostkey_trust_new else R.string.main_hostkey_trust))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_cancel)) }
        },
    )
}

/** 指纹：标签 + 等宽文本 */
@Composable
private fun FingerprintBlock(label: String, fingerprint: String) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(fingerprint, style = monoDataStyle)
    }
}
