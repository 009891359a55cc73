/*
 * Shows the log output for one unit on one server, driven entirely by the view model's `uiState`.
 * When the server id or unit changes, the view model is rebound. User actions go back to the view
 * model through `load`, `backToJournal`, `analyzeLog`, `viewPath` and `dismissAnalysis`. Three
 * values live only in this composition, never in the view model: the line filter, the typed file
 * path and the path error. The screen narrows and picks the text to display from the output, and
 * an analysis dialog appears on top whenever the state holds a result, an analysis error or a
 * missing-AI-key flag.
 */
package com.fendato.shellpilot.ui.services

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fendato.shellpilot.R
import com.fendato.shellpilot.data.Server
import com.fendato.shellpilot.ui.theme.ShellPilotColors
import com.fendato.shellpilot.ui.theme.appBackground
import com.fendato.shellpilot.ui.theme.monoBodyStyle
import com.fendato.shellpilot.ui.theme.monoDataStyle
import com.fendato.shellpilot.ui.theme.onSurfaceTertiary

/**
 * Log output for one systemd unit, auto-scrolled to the bottom.
 *
 * The output doubles as a log viewer: an inline filter narrows the visible
 * lines, and a file path can be viewed instead of the journal. The analyze
 * action hands the log to the view model for AI analysis.
 */
@Composable
fun ServiceLogScreen(
    server: Server,
    unit: String,
    onBack: () -> Unit,
    onOpenSettings: () -> Unit = {},
    vm: ServiceLogViewModel = viewModel(),
    modifier: Modifier = Modifier,
) {
    // Every new `uiState` value recomposes the screen, so all the derived values below are
    // recomputed from this snapshot.
    val state by vm.uiState.collectAsState()
    // These are held with plain `remember`, so they survive recomposition but are lost on a
    // configuration change. They have no keys, so a change of unit does not clear them.
    var query by remember { mutableStateOf("") }
    var pathInput by remember { mutableStateOf("") }
    // Null means no error to show. The field is set from the return value of `vm.viewPath` and
    // cleared on every edit of the path field.
    var pathError by remember { mutableStateOf<String?>(null) }

    // Rebind whenever the server id or the unit changes.
    LaunchedEffect(server.id, unit) { vm.bind(server, unit) }

    // The filter only affects the displayed lines.
    val lines = remember(state.output) { state.output.lineSequence().toList() }
    // The match is a case-insensitive substring test, so the query "err" keeps a line like "Error:
    // disk full". A query of only spaces counts as blank and shows every line. Keying on `lines`
    // and `query` reruns the filter only when one of them changes.
    val shownLines = remember(lines, query) {
        if (query.isBlank()) lines else lines.filter { it.contains(query, ignoreCase = true) }
    }
    // Branch order matters. While loading with empty output, the loading text wins. Output that is
    // empty or only whitespace shows the no-output text. Once output is non-blank, an unfiltered
    // `shownLines` is never empty, so the no-match text appears only when the filter rejects every
    // line. During a reload with old output present, the old lines stay visible.
    val shown = when {
        state.loading && state.output.isEmpty() -> stringResource(R.string.common_loading)
        state.output.isBlank() -> stringResource(R.string.services_no_output)
        shownLines.isEmpty() -> stringResource(R.string.services_log_no_match)
        else -> shownLines.joinToString("\n")
    }
    // This one scroll state drives the log box below. The effect is keyed on `output` alone, so
    // typing in the filter does not jump the view to the bottom.
    val scroll = rememberScrollState()
    LaunchedEffect(state.output) { scroll.scrollTo(scroll.maxValue) }

    Scaffold(
        modifier = modifier.appBackground(),
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(unit)
                        Text(
                            text = if (state.viewingPath != null) {
                                state.viewingPath.orEmpty()
                            } else {
                                stringResource(R.string.services_log_journal_title)
                            },
                            style = MaterialTheme.typography.labelSmall,
                            fontWeight = FontWeight.Normal,
                        )
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = stringResource(R.string.common_back),
                        )
                    }
                },
                actions = {
                    IconButton(onClick = { vm.load() }, enabled = !state.loading) {
                        Icon(
                            Icons.Default.Refresh,
                            contentDescription = stringResource(R.string.services_log_refresh),
                        )
                    }
                },
            )
        },
        containerColor = Color.Transparent,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp),
        ) {
            // The bar shows for any load, including a reload over existing output, which stays on
            // screen underneath it.
            if (state.loading) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
            Text(
                text = stringResource(R.string.services_log_recent_lines, server.name),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceTertiary,
                modifier = Modifier.padding(vertical = 8.dp),
            )

            // Back-to-journal affordance while a file log is being viewed.
            if (state.viewingPath != null) {
                // This row exists only while `viewingPath` is set. `backToJournal` is expected to
                // clear that path, which removes the row.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.padding(bottom = 8.dp),
                ) {
                    Text(
                        text = stringResource(R.string.services_log_viewing_file),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.weight(1f),
                    )
                    TextButton(onClick = { vm.backToJournal() }) {
                        Text(stringResource(R.string.services_log_back_to_journal))
                    }
                }
            }

            // The filter only changes what is drawn. `analyzeLog` is called without arguments, so
            // the query never reaches the analysis.
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                singleLine = true,
                label = { Text(stringResource(R.string.services_log_filter_hint)) },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                modifier = Modifier.fillMaxWidth(),
                trailingIcon = if (query.isNotEmpty()) {
                    { TextButton(onClick = { query = "" }) {
                        Text(stringResource(R.string.services_log_clear))
                    } }
                } else {
                    null
                },
            )
            Spacer(Modifier.height(12.dp))

            // Hands the log to the view model for AI analysis.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Analysis is allowed only when nothing is loading or analyzing and there is
                // non-blank output. This also blocks a second analysis while one is pending.
                Button(
                    onClick = { vm.analyzeLog() },
                    enabled = !state.loading &&
                        !state.analyzing &&
                        state.output.isNotBlank(),
                ) { Text(stringResource(R.string.services_log_analyze)) }
                // The spinner and label appear beside the button only while `analyzing` is true.
                if (state.analyzing) {
                    Spacer(Modifier.width(8.dp))
                    CircularProgressIndicator(modifier = Modifier.size(20.dp))
                    Spacer(Modifier.width(8.dp))
                    Text(
                        stringResource(R.string.services_log_analyzing),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            // Missing per-server credentials get their own message.
            state.error?.let {
                // The text shows only when `error` is non-null. When `noCredentials` is also true,
                // the raw error is replaced by the fixed credentials message.
                Text(
                    text = if (state.noCredentials) {
                        stringResource(R.string.services_log_no_credentials)
                    } else {
                        it
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.padding(bottom = 8.dp),
                )
            }

            // `weight(1f)` lets the log box take all the height left over after the controls above
            // and the path field below.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color.Black)
                    .padding(12.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The text uses the mono body style with the data style's font size. It scrolls
                // with `scroll`, the state the auto-scroll effect moves.
                Text(
                    text = shown,
                    style = monoBodyStyle.copy(fontSize = monoDataStyle.fontSize),
                    color = ShellPilotColors.terminalGreen,
                    modifier = Modifier.verticalScroll(scroll),
                )
            }
            Spacer(Modifier.height(12.dp))

            // View an arbitrary log file instead of the journal.
            Column(modifier = Modifier.padding(bottom = 16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Editing the path clears any earlier path error at once, so a stale message
                    // never sits under changed input.
                    OutlinedTextField(
                        value = pathInput,
                        onValueChange = {
                            pathInput = it
                            pathError = null
                        },
                        singleLine = true,
                        label = { Text(stringResource(R.string.services_log_view_file)) },
                        placeholder = {
                            Text(stringResource(R.string.services_log_path_placeholder))
                        },
                        modifier = Modifier.weight(1f),
                    )
                    Spacer(Modifier.width(8.dp))
                    // `viewPath` receives the input exactly as typed. Its returned string becomes
                    // the error message, and a null return clears it.
                    Button(
                        onClick = { pathError = vm.viewPath(pathInput) },
                    ) {
                        Text(stringResource(R.string.services_log_view_button))
                    }
                }
                pathError?.let { message ->
                    Text(
                        text = message,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }
            }
        }
    }

    // Analysis dialog; without an AI key it offers a shortcut to the settings.
    val analysis = state.analysis
    // Copying these into locals lets the `analysisError != null` branch below smart-cast the value
    // to `String`.
    val analysisError = state.analysisError
    val analysisScroll = rememberScrollState()
    // Any one of the three conditions opens the dialog, and `noAiKey` takes priority everywhere
    // inside it. For example, with `noAiKey` true and `analysisError` set, the body shows the
    // no-key message and the buttons offer settings.
    if (analysis != null || analysisError != null || state.noAiKey) {
        AlertDialog(
            onDismissRequest = { vm.dismissAnalysis() },
            confirmButton = {
                if (state.noAiKey) {
                    // The dialog is dismissed before navigating, so it does not stay open over the
                    // settings screen.
                    TextButton(onClick = {
                        vm.dismissAnalysis()
                        onOpenSettings()
                    }) { Text(stringResource(R.string.services_log_configure_ai)) }
                } else {
                    // With a key present, the only button is OK, which dismisses through the same
                    // path as tapping outside.
                    TextButton(onClick = { vm.dismissAnalysis() }) { Text(stringResource(R.string.common_ok)) }
                }
            },
            dismissButton = {
                if (state.noAiKey) {
                    // The cancel button exists only in the no-key case. Otherwise `dismissButton`
                    // composes nothing.
                    TextButton(onClick = { vm.dismissAnalysis() }) {
                        Text(stringResource(R.string.common_cancel))
                    }
                }
            },
            title = { Text(stringResource(R.string.services_log_analyze)) },
            text = {
                when {
                    state.noAiKey -> Text(stringResource(R.string.services_log_no_ai_key))
                    // This branch is reached only when `noAiKey` is false, so an analysis error is
                    // shown instead of any result text.
                    analysisError != null -> Text(
                        analysisError,
                        color = MaterialTheme.colorScheme.error,
                    )
                    else -> SelectionContainer {
                        // The selection container lets the result be copied. The text scrolls with
                        // its own state, separate from the log box.
                        Text(
                            text = analysis.orEmpty(),
                            modifier = Modifier.verticalScroll(analysisScroll),
                        )
                    }
                }
            },
        )
    }
}
