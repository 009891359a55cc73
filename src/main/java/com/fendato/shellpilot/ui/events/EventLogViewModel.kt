/*
 * Keeps a Room-backed list of recent event log entries as a StateFlow, and writes new entries or
 * clears them all on the ViewModel's coroutine scope.
 */
package com.fendato.shellpilot.ui.events

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fendato.shellpilot.data.EventLog
import com.fendato.shellpilot.data.EventLogDao
import com.fendato.shellpilot.data.ShellPilotDatabase
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Exposes the recent event log entries stored in Room and lets callers
 * append new entries or clear them all.
 */
class EventLogViewModel(app: Application) : AndroidViewModel(app) {

    private val dao: EventLogDao = ShellPilotDatabase.get(app).eventLogDao()
    /**
     * The query stays subscribed for five seconds after the last collector leaves. emptyList is
     * shown until Room emits for the first time.
     */
    val logs: StateFlow<List<EventLog>> = dao.observeRecent()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    fun log(serverName: String, message: String) {
        viewModelScope.launch {
            dao.insert(EventLog(serverName = serverName, message = message))
        }
    }

    fun clear() {
        viewModelScope.launch { dao.clearAll() }
    }
}
