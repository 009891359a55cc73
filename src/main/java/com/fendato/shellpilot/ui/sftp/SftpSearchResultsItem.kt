/*
 * Shows a summary bar for search results, with a count label and a Clear button that calls the
 * view model's clearSearch.
 */
package com.fendato.shellpilot.ui.sftp

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.fendato.shellpilot.R

@Composable
fun SftpSearchResultsItem(vm: SftpViewModel, results: List<SftpEntry>, stateHolder: State<SftpUiState>) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The count comes from the passed-in list, but the truncated flag comes from the shared UI
        // state.
        val truncated = stateHolder.value.searchTruncated
        // Both wordings take results.size, so 50 results with searchTruncated set use the
        // truncated string with 50.
        val resultsLabel = if (truncated) {
            stringResource(R.string.sftp_search_results_truncated, results.size)
        } else {
            stringResource(R.string.sftp_search_results, results.size)
        }
        // Weight 1f lets the label take all leftover width, which pushes the button to the row's
        // end.
        Text(
            text = resultsLabel,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.weight(1f)
        )
        TextButton(onClick = { vm.clearSearch() }) {
            Text(stringResource(R.string.common_clear))
        }
    }
}
