/*
 * Renders the terminal page in Compose: a top bar, a tab strip, the scrolling output of a
 * TerminalBridge, a row of special keys, a command input bar, and the history and AI sheets.
 * Output rows come from bridge.snapshot(), which is re-read whenever bridge.version changes. The
 * output area's pixel size divided by one measured character cell is sent back through
 * bridge.resize. Keystrokes reach the shell in two ways: an invisible one-character text field
 * forwards each typed character at once, while the compose bar sends a whole line. Both paths
 * share per-session MutableState holders (directLine, directLineKnown, composeText, historyIndex),
 * which the top-level handle, history, send and apply functions read and update, and recordHistory
 * keeps the in-memory history list and the database in step.
 */
package com.fendato.shellpilot.terminal

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.platform.ViewConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fendato.shellpilot.R
import com.fendato.shellpilot.ai.AiKeyStore
import com.fendato.shellpilot.data.CommandHistory
import com.fendato.shellpilot.data.Server
import com.fendato.shellpilot.data.SettingsStore
import com.fendato.shellpilot.data.ShellPilotDatabase
import com.fendato.shellpilot.ui.icons.ShellPilotIcons
import com.fendato.shellpilot.ui.theme.JetBrainsMono
import com.fendato.shellpilot.ui.theme.ShellPilotColors
import com.fendato.shellpilot.ui.theme.monoBodyStyle
import com.fendato.shellpilot.ui.theme.monoDataStyle
import com.fendato.shellpilot.ui.theme.onSurfaceTertiary
import com.fendato.shellpilot.util.SpLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

/**
 * Log tag for the SpLog warnings written when loading or saving command history fails.
 */
private const val TAG = "TerminalScreen"

/** 终端直接输入框里常驻的一个字符：退格删掉它即表示"向 shell 发退格"。 */
private const val DIRECT_SENTINEL = " "

/**
 * 终端页：顶栏（标题、状态、延迟、重连、文件、设置、断开）+ [TerminalBody] + 历史命令面板。
 * 按设置保持屏幕常亮。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TerminalScreen(
    title: String,
    bridge: TerminalBridge,
    server: Server,
    latencyMs: Long?,
    onBack: () -> Unit,
    onOpenSnippets: () -> Unit,
    onOpenSftp: () -> Unit,
    onDisconnect: () -> Unit,
    onReconnect: () -> Unit,
    onOpenSettings: () -> Unit,
    tabs: List<TerminalTabInfo> = emptyList(),
    activeTabId: Long? = null,
    onSwitchTab: (Long) -> Unit = {},
    onCloseTab: (Long) -> Unit = {},
    onAddTab: () -> Unit = {},
) {
    val context = LocalContext.current
    // The setting is collected as state, so turning keep-awake on or off in settings recomposes
    // this screen right away.
    val keepAwake by remember { SettingsStore.get(context) }.keepAwake.collectAsState()
    val view = LocalView.current
    // The effect exists only while keepAwake is true. When the setting turns off, the effect
    // leaves composition and its returned disposable runs. Keying on view re-runs the effect if
    // the hosting view changes.
    if (keepAwake) {
        DisposableEffect(view) {
            view.keepScreenOn = true
            KeepScreenOnDisposable(view)
        }
    }
    // Collected here only to drive the status dot and text in the title; TerminalBody collects the
    // same flow separately for its own logic.
    val connected by bridge.connected.collectAsState()
    // Plain remember, not rememberSaveable, so an open history sheet is not restored after the
    // activity is recreated.
    var showHistory by remember { mutableStateOf(false) }
    // The body first applies the scaffold padding and then consumes it as window insets. This
    // keeps imePadding from adding again the bottom inset that the scaffold padding already
    // covers.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { TitleBlock(title, connected, latencyMs) },
                navigationIcon = { IconAction(ShellPilotIcons.back, R.string.common_back, onBack) },
                actions = {
                    IconAction(ShellPilotIcons.refresh, R.string.terminal_reconnect, onReconnect)
                    IconAction(ShellPilotIcons.folder, R.string.terminal_files, onOpenSftp)
                    IconAction(ShellPilotIcons.settings, R.string.common_settings, onOpenSettings)
                    IconAction(ShellPilotIcons.power, R.string.common_disconnect, onDisconnect)
                },
            )
        },
    ) { padding ->
        TerminalBody(
            title, bridge, server, activeTabId, onBack, onReconnect, onDisconnect, onOpenSnippets,
            onOpenHistory = { showHistory = true }, onOpenSettings = onOpenSettings,
            tabs = tabs, selectedTabId = activeTabId, onSelectTab = onSwitchTab, onCloseTab = onCloseTab,
            onNewTab = onAddTab,
            modifier = Modifier.padding(padding).consumeWindowInsets(padding).imePadding(),
        )
    }
    // The sheet is composed outside the Scaffold as a modal bottom sheet. Dismissing it, or
    // picking an entry, resets the flag.
    if (showHistory) HistorySheet(bridge, onDismiss = { showHistory = false })
}

/**
 * The second row shows a green or error-coloured dot, a status label and, when connected and a
 * value is known, the latency. For example, with connected false and latencyMs 40, no latency text
 * is shown.
 */
@Composable
private fun TitleBlock(title: String, connected: Boolean, latencyMs: Long?) {
    Column {
        Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium)
        Row(verticalAlignment = Alignment.CenterVertically) {
            val dot = if (connected) ShellPilotColors.terminalGreen else MaterialTheme.colorScheme.error
            Box(Modifier.size(8.dp).background(dot, CircleShape))
            Spacer(Modifier.width(6.dp))
            Text(
                stringResource(if (connected) R.string.terminal_session_connected else R.string.terminal_session_disconnected),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            if (connected && latencyMs != null) {
                Spacer(Modifier.width(8.dp))
                Text(
                    stringResource(R.string.terminal_session_latency, latencyMs),
                    style = monoDataStyle,
                    color = MaterialTheme.colorScheme.onSurfaceTertiary,
                )
            }
        }
    }
}

/**
 * icon and label are resource ids. The label string becomes the content description, so every
 * top-bar action has an accessible name.
 */
@Composable
private fun IconAction(icon: Int, label: Int, onClick: () -> Unit, enabled: Boolean = true) {
    IconButton(onClick = onClick, enabled = enabled) {
        Icon(painterResource(icon), contentDescription = stringResource(label))
    }
}

/**
 * 页面主体：标签条、输出区（选择、回到底部）、断线提示、历史 / 联想条、按键行、输入栏与 AI 助手。
 * 输入状态按 [sessionId]（标签）分开保存。
 */
@Composable
internal fun TerminalBody(
    title: String,
    bridge: TerminalBridge,
    server: Server,
    sessionId: Long?,
    onBack: () -> Unit,
    onReconnect: () -> Unit,
    onDisconnect: () -> Unit,
    onOpenSnippets: () -> Unit,
    onOpenHistory: () -> Unit,
    onOpenSettings: () -> Unit,
    tabs: List<TerminalTabInfo>,
    selectedTabId: Long?,
    onSelectTab: (Long) -> Unit,
    onCloseTab: (Long) -> Unit,
    onNewTab: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // The database handle is fetched once and kept for the life of this composable; it is used for
    // both loading and saving history.
    val db = remember { ShellPilotDatabase.get(context) }
    val fontSp by remember { SettingsStore.get(context) }.terminalFontSizeSp.collectAsState()
    // Rebuilt only when the font size changes. Line height is 1.3 times the font size, so 14 sp
    // gives 18.2 sp. A new style also changes the measured cell below and so triggers a resize.
    val textStyle = remember(fontSp) {
        TextStyle(fontFamily = JetBrainsMono, fontSize = fontSp.sp, lineHeight = (fontSp * 1.3f).sp, color = DEFAULT_FG)
    }
    // Kept as a State object rather than a delegated Boolean, so the action helpers read .value
    // when they run instead of a value captured when they were built.
    val connected = bridge.connected.collectAsState()
    val version by bridge.version.collectAsState()
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current

    // Every holder keyed on sessionId is created anew when the active tab changes. The new tab
    // starts with an empty input, no history browsing, no selection and Ctrl and Alt off.
    val composeText = remember(sessionId) { mutableStateOf("") }
    // -1 means the user is not browsing history; 0 is the newest entry in composeHistory.
    val historyIndex = remember(sessionId) { mutableStateOf(-1) }
    val historyDraft = remember(sessionId) { mutableStateOf("") }
    // directLine mirrors what has been typed on the shell's current line through the hidden field.
    // directLineKnown becomes false once special keys, modifiers or a direct paste make that
    // mirror unreliable.
    val directLine = remember(sessionId) { mutableStateOf("") }
    val directLineKnown = remember(sessionId) { mutableStateOf(true) }
    // Not keyed on sessionId, so the in-memory history list (newest first) is shared by all tabs.
    val composeHistory = remember { mutableStateOf(emptyList<String>()) }
    // rememberSaveable keeps the expanded or collapsed state of the input bar across activity
    // recreation.
    val composeExpanded = rememberSaveable { mutableStateOf(true) }
    val composeBarFocused = remember { mutableStateOf(false) }
    var directFocused by remember { mutableStateOf(false) }
    var ctrlActive by remember(sessionId) { mutableStateOf(false) }
    var altActive by remember(sessionId) { mutableStateOf(false) }
    var showAi by remember { mutableStateOf(false) }
    var selection by remember(sessionId) { mutableStateOf<Pair<Long, IntRange>?>(null) }
    val focusRequester = remember { FocusRequester() }
    val composeBarFocusRequester = remember { FocusRequester() }

    // Loads recent history once per database handle. A failure is logged and leaves the list
    // empty, so suggestions and arrow navigation still work with no history.
    LaunchedEffect(db) {
        composeHistory.value = runCatching { loadRecentHistory(db).map { it.command } }
            .onFailure { SpLog.w(TAG, "load history failed: ${it.message}", it) }
            .getOrDefault(emptyList())
    }

    // The action helpers are keyed on bridge and sessionId, so after a tab switch they hold the
    // new tab's state holders and bridge, not the old ones.
    val sendCompose = remember(bridge, sessionId) {
        SendComposeAction(bridge, connected, composeText, scope, composeHistory, historyIndex, db, directLine, directLineKnown, historyDraft)
    }
    val historyUp = remember(sessionId) { HistoryUpAction(composeHistory, historyIndex, composeText, historyDraft) }
    val historyDown = remember(sessionId) { HistoryDownAction(historyIndex, composeHistory, historyDraft, composeText) }
    val deleteAction = remember(bridge, sessionId) { HandleDeleteAction(bridge, directLineKnown, directLine) }
    val doneAction = remember(bridge, sessionId) {
        HandleDoneAction(directLineKnown, connected, directLine, scope, composeHistory, historyIndex, db, bridge)
    }
    val suggestionAction = remember(bridge, sessionId) {
        ApplySuggestionAction(
            composeBarFocusRequester, focusRequester, composeBarFocused, composeExpanded, composeText,
            historyIndex, directLineKnown, directLine, bridge,
        )
    }

    // 按键：Ctrl / Alt 一次性作用于下一个键；之后 shell 行内容不再可知
    val sendKeys: (String) -> Unit = { keys ->
        var out = keys
        if (ctrlActive && keys.length == 1) out = ctrlKey(keys[0])
        if (altActive) out = "\u001b$out"
        ctrlActive = false
        altActive = false
        directLine.value = ""
        directLineKnown.value = false
        bridge.sendBytes(out.toByteArray())
    }
    // If either input has focus, hides the keyboard and clears focus. Otherwise it focuses the
    // hidden direct-input field and shows the keyboard. requestFocus throws when its requester is
    // not attached to a node, hence runCatching.
    val toggleKeyboard: () -> Unit = {
        if (directFocused || composeBarFocused.value) {
            keyboard?.hide()
            focusManager.clearFocus()
        } else {
            runCatching { focusRequester.requestFocus() }
            keyboard?.show()
        }
    }
    // A tap on the output while a selection exists only clears the selection; the next tap toggles
    // the keyboard.
    val onTapOutput: () -> Unit = {
        if (selection != null) selection = null else toggleKeyboard()
    }

    // Intercepts the system back gesture so it goes through onBack instead of finishing the host
    // directly.
    BackHandler(onBack = onBack)

    Column(modifier.fillMaxSize().background(ShellPilotColors.terminalBackground)) {
        // When the title is blank, the placeholder chip (shown when there is no tab list) uses the
        // server name instead.
        TabStrip(title.ifBlank { server.name }, tabs, selectedTabId, onSelectTab, onCloseTab, onNewTab)

        // The snapshot is re-read only when the bridge's version counter or the bridge itself
        // changes. Each new output therefore yields a new list that the scroll effect below reacts
        // to.
        val lines = remember(version, bridge) { bridge.snapshot() }
        // The scroll position and the follow-bottom flag are per session, so a newly selected tab
        // starts scrolled to the bottom.
        val listState = remember(sessionId) { LazyListState() }
        val stick = remember(sessionId) { mutableStateOf(true) }
        // 只在用户拖动 / 惯性滚动时更新「跟随底部」，新输出本身不会让它失效
        LaunchedEffect(listState) {
            // Emits how many items lie below the last visible one, but only while a scroll is in
            // progress. With 120 items and last visible index 110, it emits 9; an idle list emits
            // null, which filterNotNull drops.
            snapshotFlow {
                if (listState.isScrollInProgress) {
                    val info = listState.layoutInfo
                    info.totalItemsCount - 1 - (info.visibleItemsInfo.lastOrNull()?.index ?: 0)
                } else {
                    null
                }
            }.filterNotNull().collect(StickToBottomCollector(stick))
        }
        // Re-runs on every new snapshot and whenever stick changes. It jumps to the last line only
        // while following the bottom, so reading older output is not interrupted.
        LaunchedEffect(lines, stick.value) {
            if (stick.value && lines.isNotEmpty()) listState.scrollToItem(lines.lastIndex)
        }
        // 输出区尺寸 / 字号 → 终端行列数
        val measurer = rememberTextMeasurer()
        // Measures ten digits and divides the width by ten to get an average cell width. For
        // example, a result 270 px wide and 52 px tall gives a 27 × 52 px cell.
        val cell = remember(textStyle) {
            measurer.measure("0123456789", textStyle).size.let { it.width / 10f to it.height.toFloat() }
        }
        var areaSize by remember { mutableStateOf(IntSize.Zero) }
        // Columns and rows are the area size divided by the cell size, truncated and floored at 20
        // and 5. For 1080 × 1500 px with a 27 × 52 cell: 40 columns and 28 rows. Only the width is
        // checked, so a zero height still reports 5 rows.
        LaunchedEffect(areaSize, cell, bridge) {
            if (areaSize.width > 0 && cell.first > 0f && cell.second > 0f) {
                bridge.resize(
                    (areaSize.width / cell.first).toInt().coerceAtLeast(20),
                    (areaSize.height / cell.second).toInt().coerceAtLeast(5),
                )
            }
        }

        // A tap anywhere in the output area, including below the last line, goes to onTapOutput.
        Box(
            Modifier.weight(1f).fillMaxWidth().pointerInput(Unit) { detectTapGestures(onTap = { onTapOutput() }) },
        ) {
            // onSizeChanged reports the list's size inside the horizontal padding. That size feeds
            // areaSize and so the terminal's column and row count.
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize().padding(horizontal = 6.dp).onSizeChanged { areaSize = it },
            ) {
                // Rows are keyed by line id, so their layout and gesture state follow the line
                // when output shifts. Only the row whose id matches the selection receives a
                // range.
                items(lines, key = { it.id }) { line ->
                    TerminalLine(
                        line, textStyle, selection?.takeIf { it.first == line.id }?.second, onTapOutput,
                    ) { range -> selection = range?.let { line.id to it } }
                }
            }
            // 直接输入：不可见的输入框，敲入的字符立即发给 shell
            var directValue by remember { mutableStateOf(TextFieldValue(DIRECT_SENTINEL, TextRange(DIRECT_SENTINEL.length))) }
            // A 1 dp transparent field that always holds the sentinel with the cursor after it.
            // Backspace shortens the text below the sentinel; typing appends after it. The text is
            // reset after every change, so each edit is seen as a fresh delta.
            BasicTextField(
                value = directValue,
                onValueChange = { v ->
                    val typed = v.text
                    when {
                        // Text shorter than the sentinel means backspace removed it; that is sent
                        // as a shell backspace.
                        typed.length < DIRECT_SENTINEL.length -> deleteAction()
                        // Text equal to the sentinel, such as a cursor or selection change only,
                        // sends nothing.
                        typed != DIRECT_SENTINEL -> {
                            // If the text no longer starts with the sentinel, removePrefix leaves
                            // it whole and the full text is sent. Typing "l" gives " l", and "l"
                            // is sent.
                            val added = typed.removePrefix(DIRECT_SENTINEL)
                            // With a modifier armed, each character goes through sendKeys.
                            // sendKeys clears both modifiers after the first character, so for
                            // "ab" only 'a' gets Ctrl or Alt, and the line mirror becomes unknown.
                            if (ctrlActive || altActive) {
                                added.forEach { sendKeys(it.toString()) }
                            } else {
                                // Plain characters are sent as raw bytes and appended to the line
                                // mirror only while it is still known.
                                bridge.sendBytes(added.toByteArray())
                                if (directLineKnown.value) directLine.value += added
                            }
                        }
                    }
                    directValue = TextFieldValue(DIRECT_SENTINEL, TextRange(DIRECT_SENTINEL.length))
                },
                singleLine = true,
                keyboardOptions = KeyboardOptions(
                    autoCorrectEnabled = false,
                    keyboardType = KeyboardType.Password,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(onDone = { doneAction() }),
                modifier = Modifier.size(1.dp).alpha(0f).focusRequester(focusRequester)
                    .onFocusChanged { directFocused = it.isFocused },
            )
            // A local copy of the delegated selection, so the smart cast and the click lambda use
            // one stable value.
            val sel = selection
            if (sel != null) {
                // The copy button floats at the top-end corner of the output while a selection
                // exists; copying clears the selection.
                TextButton(
                    onClick = {
                        lines.firstOrNull { it.id == sel.first }?.text?.text?.let { text ->
                            val r = sel.second
                            // Ranges are inclusive, so the end is last + 1. Both ends are clamped
                            // to the text length. For "hello" with range 3..7, this copies
                            // substring(3, 5), which is "lo".
                            clipboard.setText(AnnotatedString(text.substring(r.first.coerceAtMost(text.length), (r.last + 1).coerceAtMost(text.length))))
                        }
                        selection = null
                    },
                    modifier = Modifier.align(Alignment.TopEnd).padding(8.dp)
                        .background(MaterialTheme.colorScheme.surfaceContainerHigh, RoundedCornerShape(16.dp)),
                ) { Text(stringResource(R.string.terminal_copy)) }
            }
            // Shown only after the user has scrolled away from the bottom. Pressing it turns
            // following back on and jumps to the last line straight away.
            if (!stick.value) {
                SmallFloatingActionButton(
                    onClick = {
                        stick.value = true
                        scope.launch { if (lines.isNotEmpty()) listState.scrollToItem(lines.lastIndex) }
                    },
                    modifier = Modifier.align(Alignment.BottomEnd).padding(12.dp),
                ) { Icon(painterResource(ShellPilotIcons.arrowDown), stringResource(R.string.terminal_back_to_bottom)) }
            }
        }

        // Banner shown while the bridge reports it is disconnected, offering reconnect or close
        // through the page callbacks.
        if (!connected.value) {
            Surface(color = MaterialTheme.colorScheme.errorContainer, modifier = Modifier.fillMaxWidth()) {
                Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        stringResource(R.string.terminal_connection_closed),
                        color = MaterialTheme.colorScheme.onErrorContainer,
                        modifier = Modifier.weight(1f),
                    )
                    TextButton(onClick = onReconnect) { Text(stringResource(R.string.terminal_reconnect)) }
                    TextButton(onClick = onDisconnect) { Text(stringResource(R.string.common_close)) }
                }
            }
        }

        Surface(color = MaterialTheme.colorScheme.surfaceContainer) {
            Column {
                if (composeExpanded.value) {
                    // Suggestions use the direct-line mirror when the compose bar is unfocused and
                    // the mirror is known and non-empty; otherwise they use the compose text.
                    val prefix = if (!composeBarFocused.value && directLineKnown.value && directLine.value.isNotEmpty()) {
                        directLine.value
                    } else {
                        composeText.value
                    }
                    // Recomputed only when the prefix or the history list changes.
                    val suggestions = remember(prefix, composeHistory.value) { CommandSuggest.suggest(prefix, composeHistory.value) }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        IconAction(ShellPilotIcons.arrowUp, R.string.terminal_previous_command, historyUp)
                        // "Next command" is disabled unless the user is browsing history, that is,
                        // when historyIndex is 0 or more.
                        IconAction(ShellPilotIcons.arrowDown, R.string.terminal_next_command, historyDown, historyIndex.value >= 0)
                        LazyRow(
                            Modifier.weight(1f),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            contentPadding = PaddingValues(end = 8.dp),
                        ) {
                            // Each chip hands its text to the suggestion action, which either
                            // completes the direct line or fills the compose bar.
                            items(suggestions) { s ->
                                SuggestionChip(
                                    onClick = { suggestionAction(s) },
                                    label = { Text(s, style = monoDataStyle, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                                )
                            }
                        }
                    }
                }
                // appCursor is read from the bridge when this composes and decides the prefix sent
                // by the arrow, Home and End keys.
                KeyRow(
                    ctrlActive = ctrlActive,
                    altActive = altActive,
                    expanded = composeExpanded.value,
                    onCtrl = { ctrlActive = !ctrlActive },
                    onAlt = { altActive = !altActive },
                    onKey = sendKeys,
                    appCursor = bridge.applicationCursorKeys,
                    onPaste = {
                        clipboard.getText()?.text?.takeIf { it.isNotEmpty() }?.let { text ->
                            if (composeBarFocused.value) {
                                // When the compose bar has focus, clipboard text is appended to
                                // the command unchanged, including any newlines.
                                composeText.value += text
                            } else {
                                // Normalises line endings to CR, the byte Enter sends. "a\r\nb\nc"
                                // becomes "a\rb\rc".
                                val body = text.replace("\r\n", "\r").replace('\n', '\r')
                                // Wraps the text in bracketed-paste markers when the bridge
                                // reports that mode is on. Afterwards the line mirror is marked
                                // unknown, because pasted content may have run commands.
                                bridge.sendBytes((if (bridge.bracketedPaste) "\u001b[200~$body\u001b[201~" else body).toByteArray())
                                directLineKnown.value = false
                            }
                        }
                    },
                    onAi = { showAi = true },
                    onToggleKeyboard = toggleKeyboard,
                    onToggleExpanded = { composeExpanded.value = !composeExpanded.value },
                )
                // The compose bar is present only when the input bar is expanded; collapsing it
                // removes the field and its focus.
                if (composeExpanded.value) {
                    // hasFocus rather than isFocused, because the Box wraps the text field and
                    // focus sits on a child node.
                    Box(Modifier.onFocusChanged { composeBarFocused.value = it.hasFocus }) {
                        ComposeBar(
                            command = composeText.value,
                            onCommandChange = {
                                composeText.value = it
                                historyIndex.value = -1
                            },
                            onSend = sendCompose,
                            onHistory = onOpenHistory,
                            onSnippets = onOpenSnippets,
                            ctrlActive = ctrlActive,
                            altActive = altActive,
                            enabled = connected.value,
                            textStyle = textStyle,
                            onToggleKeyboard = toggleKeyboard,
                            focusRequester = composeBarFocusRequester,
                            onSendKeys = sendKeys,
                        )
                    }
                }
            }
        }
    }

    // The AI dialog is composed only while showAi is true, so its remembered values are created
    // afresh each time it opens.
    if (showAi) {
        // The key store is created once per opening of the dialog.
        val keyStore = remember { AiKeyStore(context) }
        // recentLines captures the last 200 lines once, when the dialog opens. A chosen command is
        // sent as a full line and the dialog closes.
        AiDialog(
            keyStore = keyStore,
            connected = connected.value,
            recentLines = remember { bridge.recentLines(200) },
            onSendCommand = { cmd ->
                bridge.sendLine(cmd)
                showAi = false
            },
            onOpenSettings = onOpenSettings,
            onDismiss = { showAi = false },
        )
    }
}

/** 标签条：各会话标签（切换、关闭）+ 新建；没有标签信息时只显示当前标题。 */
@Composable
private fun TabStrip(
    title: String,
    tabs: List<TerminalTabInfo>,
    selectedTabId: Long?,
    onSelectTab: (Long) -> Unit,
    onCloseTab: (Long) -> Unit,
    onNewTab: () -> Unit,
) {
    // The outer row pairs a horizontally scrolling chip row with a fixed new-tab button, so the
    // button stays visible however many tabs exist.
    Row(
        Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface).padding(start = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            Modifier.weight(1f).horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // With no tab list, a single always-selected placeholder chip shows the title, and
            // clicking it does nothing.
            if (tabs.isEmpty()) FilterChip(selected = true, onClick = {}, label = { Text(title, maxLines = 1) })
            for (tab in tabs) {
                // A chip is selected when its id matches selectedTabId; a null selectedTabId
                // selects none.
                FilterChip(
                    selected = tab.id == selectedTabId,
                    onClick = { onSelectTab(tab.id) },
                    label = { Text(tab.serverName, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                    trailingIcon = {
                        // No 48 dp touch area for the close icon: it would cover a short chip and close it on a tap.
                        val config = LocalViewConfiguration.current
                        val exact = remember(config) {
                            // Delegates every ViewConfiguration member to the current
                            // configuration except minimumTouchTargetSize, which is set to zero.
                            object : ViewConfiguration by config { override val minimumTouchTargetSize = DpSize.Zero }
                        }
                        CompositionLocalProvider(LocalViewConfiguration provides exact) {
                            Icon(
                                painterResource(ShellPilotIcons.close),
                                contentDescription = stringResource(R.string.terminal_tab_close),
                                modifier = Modifier.size(18.dp).clickable { onCloseTab(tab.id) },
                            )
                        }
                    },
                )
            }
        }
        // Opens a new tab through the caller; the button is not part of the scrolling chip row.
        IconAction(ShellPilotIcons.add, R.string.terminal_new_tab, onNewTab)
    }
}

/** 一行输出：着色文本、光标、选中高亮与两端手柄；长按选词（同一行再长按则扩展）。 */
@Composable
private fun TerminalLine(
    line: LineSnapshot,
    style: TextStyle,
    selected: IntRange?,
    onTap: () -> Unit,
    onSelect: (IntRange?) -> Unit,
) {
    // Holds the latest text layout. It stays null until the first layout pass, and long presses
    // are ignored until it is set.
    var layout by remember { mutableStateOf<TextLayoutResult?>(null) }
    val highlight = LocalTextSelectionColors.current.backgroundColor
    // Decoration is rebuilt only when the line, its selection or the highlight colour changes.
    val text = remember(line, selected, highlight) { decorate(line, selected, highlight) }
    // These updated-state wrappers let the gesture block, which restarts only when line.id
    // changes, still see the current selection and callbacks.
    val currentSelected by rememberUpdatedState(selected)
    val currentOnTap by rememberUpdatedState(onTap)
    val currentOnSelect by rememberUpdatedState(onSelect)
    val density = LocalDensity.current
    Box {
        Text(
            text,
            style = style,
            onTextLayout = { layout = it },
            modifier = Modifier.fillMaxWidth().pointerInput(line.id) {
                // Long press maps the touch to a character offset clamped to the last character
                // and selects that word, or the single character if no word is there. A second
                // press on the same line widens the range: old 2..4 plus new 8..10 gives 2..10.
                detectTapGestures(
                    onTap = { currentOnTap() },
                    onLongPress = { pos ->
                        val textLayout = layout ?: return@detectTapGestures
                        if (textLayout.layoutInput.text.isEmpty()) return@detectTapGestures
                        val offset = textLayout.getOffsetForPosition(pos).coerceAtMost(textLayout.layoutInput.text.length - 1)
                        val word = textLayout.getWordBoundary(offset)
                        val range = if (word.collapsed) offset..offset else word.start until word.end
                        val old = currentSelected
                        currentOnSelect(if (old == null) range else minOf(old.first, range.first)..maxOf(old.last, range.last))
                    },
                )
            },
        )
        // Handles need both a selection and a layout. The end is passed as last + 1, an exclusive
        // index, so the end handle sits after the last selected character.
        val textLayout = layout
        if (selected != null && textLayout != null) {
            SelectionStartHandle(textLayout, selected.first, selected.last + 1, true, density, 0f, 0f)
            SelectionEndHandle(textLayout, selected.first, selected.last + 1, true, density, 0f, 0f)
        }
    }
}

/** 光标格反显（必要时补空格），选中段加底色。 */
private fun decorate(line: LineSnapshot, selected: IntRange?, highlight: androidx.compose.ui.graphics.Color): AnnotatedString {
    // Lines with no cursor and no selection are returned as they are, with no builder allocated.
    if (!line.isCursorRow && selected == null) return line.text
    val b = AnnotatedString.Builder(line.text)
    if (line.isCursorRow) {
        // When the cursor is past the end of the text, spaces are appended so the cursor cell
        // exists. For text length 5 and cursorCol 7, three spaces are added, the length becomes 8,
        // and cell 7..8 is inverted.
        val pad = line.cursorCol + 1 - line.text.length
        if (pad > 0) b.append(" ".repeat(pad))
        // The cursor cell swaps colours: background colour as text and the default foreground as
        // fill.
        b.addStyle(SpanStyle(color = ShellPilotColors.terminalBackground, background = DEFAULT_FG), line.cursorCol, line.cursorCol + 1)
    }
    if (selected != null) {
        // The selection end is clamped to the built length, which already includes cursor padding;
        // an empty or reversed range is skipped.
        val end = (selected.last + 1).coerceAtMost(b.length)
        if (selected.first < end) b.addStyle(SpanStyle(background = highlight), selected.first, end)
    }
    return b.toAnnotatedString()
}

/** 选区起点手柄（位于 [startIndex] 字符左下）。 */
@Composable
internal fun SelectionStartHandle(
    layoutResult: TextLayoutResult,
    startIndex: Int,
    endIndex: Int,
    visible: Boolean,
    density: Density,
    offsetX: Float,
    offsetY: Float,
) = SelectionHandle(layoutResult, minOf(startIndex, endIndex), visible, density, offsetX, offsetY, start = true)

/** 选区终点手柄（位于 [endIndex] 字符右下）。 */
@Composable
internal fun SelectionEndHandle(
    layoutResult: TextLayoutResult,
    startIndex: Int,
    endIndex: Int,
    visible: Boolean,
    density: Density,
    offsetX: Float,
    offsetY: Float,
) = SelectionHandle(layoutResult, maxOf(startIndex, endIndex), visible, density, offsetX, offsetY, start = false)

/** 水滴形手柄：零尺寸占位，画在文本行下方，不改变行高。 */
@Composable
private fun SelectionHandle(
    layout: TextLayoutResult,
    index: Int,
    visible: Boolean,
    density: Density,
    offsetX: Float,
    offsetY: Float,
    start: Boolean,
) {
    // Returning before any remember or layout call means an invisible handle adds nothing to the
    // composition.
    if (!visible) return
    val color = LocalTextSelectionColors.current.handleColor
    // Clamped to 0..length; length itself is allowed because an end handle sits after the last
    // character.
    val i = index.coerceIn(0, layout.layoutInput.text.length)
    // x is the horizontal position of that offset; y is the bottom of the line containing it, so
    // the handle hangs below the text.
    val x = layout.getHorizontalPosition(i, usePrimaryDirection = true) + offsetX
    val y = layout.getLineBottom(layout.getLineForOffset(i)) + offsetY
    // The handle radius is 9 dp converted to pixels for the current density.
    val r = with(density) { 9.dp.toPx() }
    // A zero-size Spacer whose drawBehind paints outside its bounds, so the handle never changes
    // the row's measured height.
    Spacer(
        Modifier.size(0.dp).drawBehind {
            // For a start handle, the circle is centred r left of and r below (x, y), and the
            // square fills the quadrant between them, forming a drop whose point touches (x, y).
            // The end handle mirrors this to the right.
            drawCircle(color, r, Offset(if (start) x - r else x + r, y + r))
            drawRect(color, Offset(if (start) x - r else x, y), Size(r, r))
        },
    )
}

/** 特殊键行：Ctrl / Alt 切换、Esc、Tab、方向、Home / End、翻页、粘贴、AI、键盘与输入栏收放。 */
@Composable
private fun KeyRow(
    ctrlActive: Boolean,
    altActive: Boolean,
    expanded: Boolean,
    onCtrl: () -> Unit,
    onAlt: () -> Unit,
    onKey: (String) -> Unit,
    appCursor: Boolean,
    onPaste: () -> Unit,
    onAi: () -> Unit,
    onToggleKeyboard: () -> Unit,
    onToggleExpanded: () -> Unit,
) {
    // In application cursor mode the keys use ESC O instead of ESC [, so Up is sent as ESC O A
    // rather than ESC [ A. Page Up and Page Down keep the ESC [ form either way.
    val csi = if (appCursor) "\u001bO" else "\u001b["
    Row(verticalAlignment = Alignment.CenterVertically) {
        Row(
            Modifier.weight(1f).horizontalScroll(rememberScrollState()).padding(horizontal = 6.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Ctrl and Alt only toggle flags; TerminalBody applies them to the next key and then
            // clears them.
            KeyButton(R.string.terminal_key_ctrl, ctrlActive, onCtrl)
            KeyButton(R.string.terminal_key_alt, altActive, onAlt)
            KeyButton(R.string.terminal_key_esc) { onKey("\u001b") }
            KeyButton(R.string.terminal_key_tab) { onKey("\t") }
            KeyButton(R.string.terminal_key_up) { onKey(csi + "A") }
            KeyButton(R.string.terminal_key_down) { onKey(csi + "B") }
            KeyButton(R.string.terminal_key_left) { onKey(csi + "D") }
            KeyButton(R.string.terminal_key_right) { onKey(csi + "C") }
            KeyButton(R.string.terminal_key_home) { onKey(csi + "H") }
            KeyButton(R.string.terminal_key_end) { onKey(csi + "F") }
            KeyButton(R.string.terminal_key_pgup) { onKey("\u001b[5~") }
            KeyButton(R.string.terminal_key_pgdn) { onKey("\u001b[6~") }
            // Paste and AI call their own callbacks, not onKey, so they neither consume an armed
            // modifier nor reset the line mirror.
            KeyButton(R.string.terminal_key_paste, onClick = onPaste)
            KeyButton(R.string.terminal_key_ai, onClick = onAi)
        }
        // The keyboard toggle appears here only when the input bar is collapsed, because the
        // expanded compose bar has its own.
        if (!expanded) IconAction(ShellPilotIcons.keyboard, R.string.terminal_keyboard, onToggleKeyboard)
        if (expanded) {
            IconAction(ShellPilotIcons.chevronDown, R.string.terminal_collapse_input_bar, onToggleExpanded)
        } else {
            IconAction(ShellPilotIcons.chevronUp, R.string.terminal_expand_input_bar, onToggleExpanded)
        }
    }
}

@Composable
private fun KeyButton(label: Int, active: Boolean = false, onClick: () -> Unit) {
    // The active state, used by Ctrl and Alt, swaps to primary colours so an armed modifier stands
    // out.
    val bg = if (active) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceContainerHighest
    val fg = if (active) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface
    Text(
        stringResource(label),
        color = fg,
        style = monoDataStyle,
        modifier = Modifier.background(bg, RoundedCornerShape(6.dp)).clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 8.dp),
    )
}

/**
 * 输入栏：历史面板、片段、命令输入框（testTag "terminal_input"）、键盘切换、发送。
 * Ctrl / Alt 生效时，新敲入的一个字符不进输入框，而是经 [onSendKeys] 作为组合键发出。
 */
@Composable
internal fun ComposeBar(
    command: String,
    onCommandChange: (String) -> Unit,
    onSend: () -> Unit,
    onHistory: () -> Unit,
    onSnippets: () -> Unit,
    ctrlActive: Boolean,
    altActive: Boolean,
    enabled: Boolean,
    textStyle: TextStyle,
    onToggleKeyboard: () -> Unit,
    focusRequester: FocusRequester,
    onSendKeys: (String) -> Unit,
) {
    // History and snippet buttons sit before the field; keyboard and send buttons sit after it.
    Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        IconAction(ShellPilotIcons.history, R.string.terminal_history, onHistory)
        IconAction(ShellPilotIcons.code, R.string.terminal_snippets, onSnippets)
        OutlinedTextField(
            value = command,
            onValueChange = { v ->
                if ((ctrlActive || altActive) && v.length == command.length + 1) {
                    // Finds the first index where the new text differs from the old, which is
                    // where the single character was inserted. For command "ls" and new text
                    // "lxs", at = 1 and 'x' is sent; the field itself stays "ls".
                    val at = v.indices.first { it >= command.length || v[it] != command[it] }
                    onSendKeys(v[at].toString())
                } else {
                    // Any other edit, including multi-character input from the keyboard while a
                    // modifier is armed, updates the command normally.
                    onCommandChange(v)
                }
            },
            textStyle = textStyle.copy(color = MaterialTheme.colorScheme.onSurface),
            placeholder = { Text(stringResource(R.string.terminal_compose_hint), style = textStyle, color = MaterialTheme.colorScheme.onSurfaceVariant) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, imeAction = ImeAction.Send),
            keyboardActions = KeyboardActions(onSend = { if (enabled) onSend() }),
            modifier = Modifier.weight(1f).focusRequester(focusRequester).testTag("terminal_input"),
        )
        IconAction(ShellPilotIcons.keyboard, R.string.terminal_keyboard, onToggleKeyboard)
        // The send button is disabled while disconnected; the keyboard's Send action checks the
        // same flag.
        IconAction(ShellPilotIcons.send, R.string.terminal_send, onSend, enabled)
    }
}

/** 历史命令面板：点一条就把它键入当前行（不回车）。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun HistorySheet(bridge: TerminalBridge, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // History is loaded once, when the sheet enters composition. A failure silently yields an
    // empty list.
    val history by produceState(emptyList<CommandHistory>()) {
        value = runCatching { loadRecentHistory(ShellPilotDatabase.get(context)) }.getOrDefault(emptyList())
    }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Text(
            stringResource(R.string.terminal_history),
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        )
        LazyColumn {
            // Rows are keyed by the history row id, so duplicate command text is still listed
            // separately.
            items(history, key = { it.id }) { h ->
                Text(
                    h.command,
                    style = monoBodyStyle,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.fillMaxWidth().clickable {
                        // Sends the command bytes with no CR, so the user can edit the line in the
                        // shell before pressing Enter.
                        bridge.sendBytes(h.command.toByteArray())
                        onDismiss()
                    }.padding(horizontal = 16.dp, vertical = 10.dp),
                )
            }
        }
    }
}

/** Ctrl+字符 → 控制码（Ctrl+C = 0x03，Ctrl+Space = 0x00，Ctrl+? = DEL）。 */
internal fun ctrlKey(c: Char): String = when (c) {
    in '@'..'~' -> (c.code and 0x1f).toChar().toString()
    ' ' -> "\u0000"
    '?' -> "\u007f"
    else -> c.toString()
}

// ---------- 输入动作（*Action 类调用）----------

/** 直接输入的退格：发 DEL，已知行内容同步去掉末字符。 */
internal fun handleDelete(
    bridge: TerminalBridge,
    directLineKnown: MutableState<Boolean>,
    directLine: MutableState<String>,
) {
    // Backspace is sent to the shell as the DEL byte 0x7f.
    bridge.sendBytes(byteArrayOf(0x7f))
    // The mirror drops its last character only while known; dropLast on an empty string leaves it
    // empty.
    if (directLineKnown.value) directLine.value = directLine.value.dropLast(1)
}

/** 直接输入的回车：发 CR；行内容已知且非空时记入历史。 */
internal fun handleDone(
    directLineKnown: MutableState<Boolean>,
    connected: State<Boolean>,
    directLine: MutableState<String>,
    scope: CoroutineScope,
    composeHistory: MutableState<List<String>>,
    historyIndex: MutableState<Int>,
    db: ShellPilotDatabase,
    bridge: TerminalBridge,
) {
    // While disconnected it returns before changing anything, so the typed line and the mirror
    // stay as they were.
    if (!connected.value) return
    bridge.sendBytes(byteArrayOf('\r'.code.toByte()))
    val line = directLine.value.trim()
    // Records the trimmed mirror only if it is still known and non-empty, so lines edited with
    // arrows or Tab are not saved.
    if (directLineKnown.value && line.isNotEmpty()) recordHistory(scope, db, composeHistory, line)
    // After Enter the shell starts a new line, so the mirror is reset to a known empty line and
    // history browsing ends.
    directLine.value = ""
    directLineKnown.value = true
    historyIndex.value = -1
}

/** 上一条历史（composeHistory 新→旧）；首次进入时保存草稿。 */
internal fun historyUp(
    composeHistory: MutableState<List<String>>,
    historyIndex: MutableState<Int>,
    composeText: MutableState<String>,
    historyDraft: MutableState<String>,
) {
    val list = composeHistory.value
    // With no history, both the draft and the current text are left untouched.
    if (list.isEmpty()) return
    // The draft is saved only on the first step into history, when the index is -1, so later steps
    // keep the original text.
    if (historyIndex.value < 0) historyDraft.value = composeText.value
    // The index stops at the oldest entry. With ["c", "b", "a"], repeated presses show "c", "b",
    // "a", "a".
    val next = (historyIndex.value + 1).coerceAtMost(list.lastIndex)
    historyIndex.value = next
    composeText.value = list[next]
}

/** 下一条历史；越过最新一条时恢复草稿。 */
internal fun historyDown(
    historyIndex: MutableState<Int>,
    composeHistory: MutableState<List<String>>,
    historyDraft: MutableState<String>,
    composeText: MutableState<String>,
) {
    // Does nothing unless history is being browsed.
    if (historyIndex.value < 0) return
    val next = historyIndex.value - 1
    historyIndex.value = next
    // Stepping below 0 restores the saved draft. getOrElse also falls back to the draft if the
    // list has shrunk under the index.
    composeText.value = if (next < 0) historyDraft.value else composeHistory.value.getOrElse(next) { historyDraft.value }
}

/** 发送输入栏内容（空内容即回车），非空命令记入历史并清空输入状态。 */
internal fun sendCompose(
    bridge: TerminalBridge,
    connected: State<Boolean>,
    composeText: MutableState<String>,
    scope: CoroutineScope,
    composeHistory: MutableState<List<String>>,
    historyIndex: MutableState<Int>,
    db: ShellPilotDatabase,
    directLine: MutableState<String>,
    directLineKnown: MutableState<Boolean>,
    historyDraft: MutableState<String>,
) {
    if (!connected.value) return
    val cmd = composeText.value
    // The raw text is sent even when blank, so an empty input acts as a plain Enter.
    bridge.sendLine(cmd)
    // Only non-blank commands are recorded, and they are trimmed, so "  ls " is stored as "ls".
    if (cmd.isNotBlank()) recordHistory(scope, db, composeHistory, cmd.trim())
    composeText.value = ""
    historyIndex.value = -1
    historyDraft.value = ""
    // A sent line starts a new shell line, so the direct-line mirror is reset to known and empty
    // as well.
    directLine.value = ""
    directLineKnown.value = true
}

/**
 * 采用联想：直接输入模式下（输入栏未聚焦、行内容已知且是前缀）只补发缺的尾部；
 * 否则展开输入栏并填入。
 */
internal fun applySuggestion(
    composeBarFocusRequester: FocusRequester,
    focusRequester: FocusRequester,
    composeBarFocused: MutableState<Boolean>,
    composeExpanded: MutableState<Boolean>,
    composeText: MutableState<String>,
    historyIndex: MutableState<Int>,
    directLineKnown: MutableState<Boolean>,
    directLine: MutableState<String>,
    bridge: TerminalBridge,
    suggestion: String,
) {
    val typed = directLine.value
    // Completes in place only when the compose bar is unfocused and the known, non-empty direct
    // line is a prefix of the suggestion. With typed "git s" and suggestion "git status", only
    // "tatus" is sent.
    if (!composeBarFocused.value && directLineKnown.value && typed.isNotEmpty() && suggestion.startsWith(typed)) {
        bridge.sendBytes(suggestion.substring(typed.length).toByteArray())
        // The mirror now equals the whole suggestion, and focus returns to the hidden field so
        // typing can continue.
        directLine.value = suggestion
        runCatching { focusRequester.requestFocus() }
    } else {
        // Otherwise the input bar is expanded, filled with the suggestion and focused, and history
        // browsing ends, leaving the user to edit or send.
        composeExpanded.value = true
        composeText.value = suggestion
        historyIndex.value = -1
        runCatching { composeBarFocusRequester.requestFocus() }
    }
}

/** 记入历史：内存表置顶去重，数据库删同名→插入→裁到 100 条。 */
private fun recordHistory(
    scope: CoroutineScope,
    db: ShellPilotDatabase,
    composeHistory: MutableState<List<String>>,
    cmd: String,
) {
    // Moves the command to the front without duplicates and caps the list at 100. For ["ls",
    // "pwd"] and "pwd", the result is ["pwd", "ls"].
    composeHistory.value = (listOf(cmd) + composeHistory.value.filter { it != cmd }).take(100)
    // The database update runs on the given scope. Deleting before inserting keeps one row per
    // command text; a failure is logged and does not undo the in-memory change.
    scope.launch {
        runCatching {
            val dao = db.commandHistoryDao()
            dao.deleteByCommand(cmd)
            dao.insert(CommandHistory(command = cmd))
            dao.pruneTo100()
        }.onFailure { SpLog.w(TAG, "save history failed: ${it.message}", it) }
    }
}

// ---------- 各部分的重组入口（*Content 类调用）----------

/** 用给定的 Composer 绘制 [content]。 */
@Suppress("UNCHECKED_CAST")
private fun draw(composer: Composer, force: Int, content: @Composable () -> Unit) =
    (content as (Composer, Int) -> Unit)(composer, force)

/**
 * Draws SelectionStartHandle through draw with the given composer and force value.
 */
internal fun drawSelectionStartHandle(
    layoutResult: TextLayoutResult, startIndex: Int, endIndex: Int, visible: Boolean, density: Density,
    offsetX: Float, offsetY: Float, changed: Int, composer: Composer, force: Int,
) = draw(composer, force) { SelectionStartHandle(layoutResult, startIndex, endIndex, visible, density, offsetX, offsetY) }

/**
 * Draws SelectionEndHandle through draw with the given composer and force value.
 */
internal fun drawSelectionEndHandle(
    layoutResult: TextLayoutResult, startIndex: Int, endIndex: Int, visible: Boolean, density: Density,
    offsetX: Float, offsetY: Float, changed: Int, composer: Composer, force: Int,
) = draw(composer, force) { SelectionEndHandle(layoutResult, startIndex, endIndex, visible, density, offsetX, offsetY) }

/**
 * Draws ComposeBar through draw, passing all twelve UI parameters in their declared order.
 */
internal fun drawComposeBar(
    command: String, onCommandChange: (String) -> Unit, onSend: () -> Unit, onHistory: () -> Unit,
    onSnippets: () -> Unit, ctrlActive: Boolean, altActive: Boolean, enabled: Boolean, textStyle: TextStyle,
    onToggleKeyboard: () -> Unit, focusRequester: FocusRequester, onSendKeys: (String) -> Unit,
    changed: Int, defaults: Int, composer: Composer, force: Int,
) = draw(composer, force) {
    ComposeBar(
        command, onCommandChange, onSend, onHistory, onSnippets, ctrlActive, altActive, enabled, textStyle,
        onToggleKeyboard, focusRequester, onSendKeys,
    )
}

internal fun drawTerminalBody(
    title: String, bridge: TerminalBridge, server: Server, sessionId: Long?, onBack: () -> Unit,
    onReconnect: () -> Unit, onDisconnect: () -> Unit, onOpenSnippets: () -> Unit, onOpenHistory: () -> Unit,
    onOpenSettings: () -> Unit, tabs: List<*>, selectedTabId: Long?, onSelectTab: (Long) -> Unit,
    onCloseTab: (Long) -> Unit, onNewTab: () -> Unit, modifier: Modifier, changed: Int, changed1: Int,
    defaults: Int, composer: Composer, force: Int,
) = draw(composer, force) {
    // tabs arrives as a List of unknown element type; filterIsInstance drops every element that is
    // not a TerminalTabInfo before it reaches TerminalBody.
    TerminalBody(
        title, bridge, server, sessionId, onBack, onReconnect, onDisconnect, onOpenSnippets, onOpenHistory,
        onOpenSettings, tabs.filterIsInstance<TerminalTabInfo>(), selectedTabId, onSelectTab, onCloseTab, onNewTab,
        modifier,
    )
}
