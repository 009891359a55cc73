/*
 * Validates a typed host, runs PingUtil.ping in viewModelScope and publishes the running flag and
 * the result through one Compose state value.
 */
package com.fendato.shellpilot.ui.ping

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class PingViewModel : ViewModel() {

    var uiState by mutableStateOf(PingUiState())
        private set

    fun ping(host: String) {
        // A second call while a ping is still running is ignored.
        if (uiState.running) return
        val clean = PingUtil.cleanHost(host)
        if (clean == null) {
            uiState = PingUiState(
                result = PingResult(
                    host = host.trim(),
                    error = PingUtil.ERR_INVALID_HOST,
                ),
            )
            return
        }
        // Keeps the previous result shown while the new ping runs.
        uiState = PingUiState(running = true, result = uiState.result)
        viewModelScope.launch {
            val result = PingUtil.ping(clean)
            uiState = PingUiState(result = result)
        }
    }
}
