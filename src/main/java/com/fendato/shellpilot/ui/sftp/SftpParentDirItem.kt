/*
 * Renders the list row for going up one directory, which calls the view model's goUp when tapped,
 * followed by a thin divider in the theme's outline color.
 */
package com.fendato.shellpilot.ui.sftp

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun SftpParentDirItem(vm: SftpViewModel) {
    ParentDirRow(
        onClick = {
            vm.goUp()
        }
    )
    // Only the start edge is inset, by 52dp, so the divider runs to the end edge of the row.
    HorizontalDivider(
        modifier = Modifier.padding(
            start = 52.dp,
            top = 0.dp,
            end = 0.dp,
            bottom = 0.dp
        ),
        thickness = 1.dp,
        color = MaterialTheme.colorScheme.outline
    )
}
