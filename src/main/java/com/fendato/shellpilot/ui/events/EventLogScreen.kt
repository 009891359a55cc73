package com.fendato.shellpilot.ui.events

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fendato.shellpilot.R
import com.fendato.shellpilot.data.EventLog
import com.fendato.shellpilot.ui.common.EmptyState
import com.fendato.shellpilot.ui.icons.ShellPilotIcons
import com.fendato.shellpilot.ui.theme.appBackground
import com.fendato.shellpilot.ui.theme.monoDataStyle
import com.fendato.shellpilot.ui.theme.onSurfaceTertiary
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 事件日志：最近的记录（时间、服务器、内容），新的在前；右上角清空全部。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EventLogScreen(
    modifier: Modifier = Modifier,
    viewModel: EventLogViewModel = viewModel(),
) {
    val logs by viewModel.logs.collectAsState()

    Scaffold(
        modifier = modifier.appBackground(),
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.events_title)) },
                actions = {
                    if (logs.isNotEmpty()) {
                        TextButton(onClick = { viewModel.clear() }) {
                            Text(stringResource(R.string.common_clear))
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
            )
        },
        containerColor = Color.Transparent,
    ) { padding ->
        if (logs.isEmpty()) {
            EmptyState(
                icon = ShellPilotIcons.log,
                title = stringResource(R.string.events_empty_title),
                description = stringResource(R.string.events_empty_desc),
                modifier = Modifier.padding(padding),
            )
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                items(logs, key = { it.id }) { entry -> EventRow(entry) }
            }
        }
    }
}

@Composable
private fun EventRow(entry: EventLog) {
    // One formatter per row; SimpleDateFormat is not thread-safe, so it is not shared.
    val time = remember(entry.timestamp) {
        SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault()).format(Date(entry.timestamp))
    }
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
    ) {
        Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(time, style = monoDataStyle, color = MaterialTheme.colorScheme.onSurfaceTertiary)
                Text(
                    entry.serverName,
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
            Text(
                entry.message,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
    }
}
