/*
 * Backs the port-forwarding screen by exposing saved forward rules from the database and live run
 * states from the app's forward manager as StateFlows, which keep collecting for five seconds
 * after the last subscriber leaves. Edits and deletes stop a running forward before changing the
 * stored rule. A rule can be turned on only when the app's SSH session belongs to its server and
 * is connected. autoStart restarts a server's enabled rules once that holds.
 */
package com.fendato.shellpilot.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fendato.shellpilot.R
import com.fendato.shellpilot.ShellPilotApp
import com.fendato.shellpilot.data.ForwardRule
import com.fendato.shellpilot.data.ShellPilotDatabase
import com.fendato.shellpilot.ssh.ForwardRunState
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ForwardViewModel(app: Application) : AndroidViewModel(app) {

    private val ruleDao = ShellPilotDatabase.get(app).forwardRuleDao()
    private val forwardManager = (app as ShellPilotApp).forwardManager

    val rules: StateFlow<List<ForwardRule>> = ruleDao.observeAll()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val runStates: StateFlow<Map<Long, ForwardRunState>> = forwardManager.states
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())

    fun addRule(rule: ForwardRule, onDone: () -> Unit = {}) {
        viewModelScope.launch {
            // Id 0 lets the database assign a new one
            ruleDao.upsert(rule.copy(id = 0L))
            onDone()
        }
    }

    fun updateRule(rule: ForwardRule, onDone: () -> Unit = {}) {
        viewModelScope.launch {
            forwardManager.stop(rule.id)
            // Stopping first and then saving the rule as disabled keeps the stored flag from
            // claiming a forward that is no longer running, so an edited rule must be toggled on
            // again.
            ruleDao.update(rule.copy(enabled = false))
            onDone()
        }
    }

    fun deleteRule(rule: ForwardRule) {
        viewModelScope.launch {
            forwardManager.stop(rule.id)
            ruleDao.delete(rule)
        }
    }

    suspend fun toggle(rule: ForwardRule, enable: Boolean): ToggleResult {
        if (!enable) {
            forwardManager.stop(rule.id)
            ruleDao.update(rule.copy(enabled = false))
            return ToggleResult.Stopped
        }
        val sess = (getApplication<Application>() as ShellPilotApp).sshSession
        // A null session, a session for another server, or a dropped connection all return
        // NeedConnect, which lets the caller connect first and retry.
        if (sess?.server?.id != rule.serverId || !sess.manager.isConnected) {
            return ToggleResult.NeedConnect(rule.serverId)
        }
        val result = forwardManager.start(rule, sess.manager)
        return if (result.isSuccess) {
            ruleDao.update(rule.copy(enabled = true))
            ToggleResult.Started
        } else {
            // The error message is cut to 100 characters, and a failure with no message falls back
            // to the string resource.
            ToggleResult.Failed(
                result.exceptionOrNull()?.message?.take(100)
                    ?: getApplication<Application>().getString(R.string.home_forward_start_failed)
            )
        }
    }

    fun autoStart(serverId: Long) {
        viewModelScope.launch {
            val sess = (getApplication<Application>() as ShellPilotApp).sshSession
                ?: return@launch
            if (sess.server.id != serverId || !sess.manager.isConnected) return@launch
            // Start results are ignored here, so a rule that fails to start stays enabled in the
            // database.
            ruleDao.getByServer(serverId)
                .filter { it.enabled }
                .forEach { rule -> forwardManager.start(rule, sess.manager) }
        }
    }
}
