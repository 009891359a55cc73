/*
 * Builds the four entries of a per-server dropdown menu: edit, ping, copy address and delete. Each
 * entry first sets menuServer to null and then acts on the captured server. Edit, ping and delete
 * pass that server to caller-supplied callbacks. Copy writes to the clipboard and then shows a
 * snackbar.
 */
package com.fendato.shellpilot.ui.home

import android.content.Context

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString

import com.fendato.shellpilot.R
import com.fendato.shellpilot.data.Server

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Suppress("MatchingDeclarationName")
internal class ManageConnectionsMenuContent(private val onEdit:(Server) -> Unit, private val server:Server, private val onPing:(Server) -> Unit, private val clipboard:ClipboardManager, private val scope:CoroutineScope, private val context:Context, private val onDelete:(Server) -> Unit, private val menuServer:MutableState<Server?>, private val snackbar:SnackbarHostState) {
    /**
     * As a ColumnScope extension, this must be called inside column-shaped content such as a menu
     * body; the testTags give UI tests stable handles.
     */
    @Composable
    public fun ColumnScope.Content() {
        DropdownMenuItem(modifier=Modifier.testTag("menu_edit"), text={
            Text(stringResource(R.string.action_edit))
        }, onClick={
            menuServer.value = null
            onEdit(server)
        })
        DropdownMenuItem(modifier=Modifier.testTag("menu_ping"), text={
            Text(stringResource(R.string.server_ping))
        }, onClick={
            menuServer.value = null
            onPing(server)
        })
        DropdownMenuItem(modifier=Modifier.testTag("menu_copy_address"), text={
            Text(stringResource(R.string.server_copy_address))
        }, onClick={
            menuServer.value = null
            clipboard.setText(AnnotatedString("${server.username}@${server.host}:${server.port}"))
            scope.launch {
                // showSnackbar suspends, so it runs in a coroutine on scope; the text comes from
                // context because stringResource works only in composition.
                snackbar.showSnackbar(context.getString(R.string.home_address_copied))
            }
        })
        DropdownMenuItem(modifier=Modifier.testTag("menu_delete"), text={
            Text(stringResource(R.string.action_delete))
        }, onClick={
            menuServer.value = null
            onDelete(server)
        })
    }
}
