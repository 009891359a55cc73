/*
 * Loads the last 200 lines of a service's log over SSH, from journalctl for the unit or from tail
 * on a chosen file, and can send the loaded text to an AI provider for analysis. All state lives
 * in one UiState flow that each method replaces with a copy. Calling bind sets the server and unit
 * and starts a load. viewPath and backToJournal change the source and reload. analyzeLog works
 * only on the output already loaded.
 */
package com.fendato.shellpilot.ui.services

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fendato.shellpilot.R
import com.fendato.shellpilot.ai.AiKeyStore
import com.fendato.shellpilot.ai.AiOutcome
import com.fendato.shellpilot.ai.AiProvider
import com.fendato.shellpilot.ai.DeepSeekClient
import com.fendato.shellpilot.ai.GlmClient
import com.fendato.shellpilot.data.Server
import com.fendato.shellpilot.data.SettingsStore
import com.fendato.shellpilot.ssh.SshExecHelper
import com.fendato.shellpilot.util.SpLog
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Loads service logs over SSH. Defaults to `journalctl -u <unit> -n 200`;
 * the user may switch to a file path (`tail -n 200 <path>`) for services that
 * don't log to journald. The loaded log can also be sent for AI analysis.
 */
class ServiceLogViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Analysis fields are kept apart from loading fields, so a failed load and a failed analysis
     * are reported separately.
     */
    data class UiState(
        val server: Server? = null,
        val unit: String = "",
        val viewingPath: String? = null,
        val output: String = "",
        val loading: Boolean = false,
        val error: String? = null,
        val noCredentials: Boolean = false,
        val analyzing: Boolean = false,
        val analysis: String? = null,
        val analysisError: String? = null,
        val noAiKey: Boolean = false,
    )

    private val _uiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    /**
     * Holds the running load, so a newer load can cancel it and a stale result never overwrites a
     * fresher one.
     */
    private var job: Job? = null

    fun bind(server: Server, unit: String) {
        val cur = _uiState.value
        // Binding the same server id and unit again keeps the current state and makes no SSH call.
        if (cur.server?.id == server.id && cur.unit == unit) return
        // A fresh UiState also clears any file path, output and analysis left over from the
        // previous unit.
        _uiState.value = UiState(server = server, unit = unit)
        load()
    }

    fun load() {
        val server = _uiState.value.server ?: return
        val unit = _uiState.value.unit
        val path = _uiState.value.viewingPath
        job?.cancel()
        _uiState.value = _uiState.value.copy(loading = true, error = null, noCredentials = false)
        job = viewModelScope.launch {
            val app = getApplication<Application>()
            // Quoting with escapeSingleQuotes keeps the path or unit as one shell word. 2>&1 folds
            // error text into the output, and the echoed marker carries the command's exit status.
            val cmd = if (path != null) {
                "tail -n 200 '${escapeSingleQuotes(path)}' 2>&1; echo __EXIT__:\$?"
            } else {
                "journalctl -u '${escapeSingleQuotes(unit)}' -n 200 --no-pager 2>&1; echo __EXIT__:\$?"
            }
            SshExecHelper.execOnServer(app, server, cmd)
                .onSuccess { out ->
                    val (cleaned, exit) = ServiceManagerViewModel.splitExitMarker(out)
                    // Exit codes 0 and -1 show the output with no error. Any other code still
                    // shows the cleaned output, along with the error message.
                    if (exit != 0 && exit != -1) {
                        _uiState.value = _uiState.value.copy(
                            loading = false, output = cleaned,
                            error = app.getString(R.string.services_log_exit_code, exit)
                        )
                    } else {
                        _uiState.value = _uiState.value.copy(
                            loading = false, output = cleaned
                        )
                    }
                }
                .onFailure { e ->
                    SpLog.w("ServiceLog", "load failed: ${e.message}")
                    // The message is capped at 2000 characters. noCredentials lets the screen tell
                    // a missing login apart from other failures.
                    _uiState.value = _uiState.value.copy(
                        loading = false,
                        error = e.message?.take(2000),
                        noCredentials = e is SshExecHelper.NoCredentialsException
                    )
                }
        }
    }

    /** Switch the log source to a file path. Returns an error string on validation failure. */
    fun viewPath(rawPath: String): String? {
        val app = getApplication<Application>()
        val path = rawPath.trim()
        // Checks run in order: empty, then no leading slash, then over 512 characters. The first
        // failure is returned and the state is left unchanged.
        if (path.isEmpty()) return app.getString(R.string.services_log_error_empty_path)
        if (!path.startsWith("/")) return app.getString(R.string.services_log_error_path_slash)
        if (path.length > 512) return app.getString(R.string.services_log_error_path_too_long)
        _uiState.value = _uiState.value.copy(viewingPath = path)
        load()
        return null
    }

    /**
     * Clearing viewingPath makes load fall back to the journalctl command for the bound unit.
     */
    fun backToJournal() {
        _uiState.value = _uiState.value.copy(viewingPath = null)
        load()
    }

    /** Ship the last ~100 lines of the current log to the user's AI provider. */
    fun analyzeLog() {
        val output = _uiState.value.output
        // The blank check runs before the busy check, so an empty log reports an error even while
        // an analysis is running.
        if (output.isBlank()) {
            _uiState.value = _uiState.value.copy(
                analysisError = getApplication<Application>()
                    .getString(R.string.services_log_error_no_content))
            return
        }
        if (_uiState.value.analyzing) return
        _uiState.value = _uiState.value.copy(
            analyzing = true, analysis = null, analysisError = null, noAiKey = false)
        viewModelScope.launch {
            val app = getApplication<Application>()
            val provider = AiProvider.fromId(
                SettingsStore.get(app).aiProviderId.value)
            // With no stored key for the selected provider, noAiKey is set and no request is sent.
            val key = AiKeyStore(app).get(provider)
            if (key == null) {
                _uiState.value = _uiState.value.copy(analyzing = false, noAiKey = true)
                return@launch
            }
            // Example: for a 250-line log, the last 100 lines are kept. If those come to 6000
            // characters, only the final 4000 are sent, which can cut the first line partway.
            val tail = output.lineSequence().toList().takeLast(100).joinToString("\n")
                .takeLast(4_000)
            val outcome = when (provider) {
                AiProvider.Zhipu -> GlmClient.analyzeLog(key, tail)
                AiProvider.DeepSeek -> DeepSeekClient.analyzeLog(key, tail)
            }
            when (outcome) {
                is AiOutcome.Ok -> _uiState.value = _uiState.value.copy(
                    analyzing = false, analysis = outcome.text)
                is AiOutcome.Err -> _uiState.value = _uiState.value.copy(
                    analyzing = false,
                    analysisError = app.getString(outcome.messageRes, *outcome.formatArgs.toTypedArray()))
            }
        }
    }

    /**
     * Clears the result, the error and the missing-key flag together.
     */
    fun dismissAnalysis() {
        _uiState.value = _uiState.value.copy(analysis = null, analysisError = null, noAiKey = false)
    }

    /**
     * Closes the quote, adds an escaped quote and reopens it: it's becomes it'\''s, which is read
     * as one word inside the surrounding single quotes.
     */
    private fun escapeSingleQuotes(s: String): String = s.replace("'", "'\\''")
}
