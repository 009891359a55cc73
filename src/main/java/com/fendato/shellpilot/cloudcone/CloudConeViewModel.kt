/*
 * Exposes the state of one CloudCone instance to the UI through a StateFlow and drives it from
 * credentials and an instance id kept in CloudConeStore. refresh() reads the credentials, settles
 * on an instance id and fetches that instance's info. discover() lists the account's instances,
 * saves the id when there is exactly one, then runs refresh(). reboot() needs an instanceId
 * already placed in the state by one of those two. Each CloudConeClient call returns Ok or Err,
 * and Err becomes a localized error string, while clearError() and clearMessage() let the UI
 * dismiss what it has shown.
 */
package com.fendato.shellpilot.cloudcone

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fendato.shellpilot.R
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class CloudConeViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Separate loading, discovering and rebooting flags let each operation mark its own progress,
     * and error and message stay set until the matching clear call resets them.
     */
    data class UiState(
        val configured: Boolean = false,
        val instanceId: String? = null,
        val info: CloudConeInfo? = null,
        val loading: Boolean = false,
        val discovering: Boolean = false,
        val rebooting: Boolean = false,
        val error: String? = null,
        val message: String? = null
    )

    /**
     * Every update copies the current value, so fields a step does not name keep their earlier
     * values.
     */
    private val _uiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    private val store = CloudConeStore(app)

    /**
     * Formats the Err's string resource, spreading its formatArgs list as the vararg arguments.
     */
    private fun resolveError(outcome: CloudConeOutcome.Err): String =
        getApplication<Application>().getString(outcome.messageRes, *outcome.formatArgs.toTypedArray())

    fun refresh() {
        viewModelScope.launch {
            // Clearing error up front keeps a failure from an earlier run from showing beside the
            // new load.
            _uiState.value = _uiState.value.copy(loading = true, error = null)

            val creds = store.getCredentials()
            // Without credentials the state drops info and reports configured = false.
            if (creds == null) {
                _uiState.value = _uiState.value.copy(
                    configured = false,
                    info = null,
                    loading = false
                )
                return@launch
            }

            var id = store.getInstanceId()
            if (id == null) {
                // No saved instance: adopt it automatically only when the account has exactly one.
                when (val list = CloudConeClient.listInstances(creds.apiKey, creds.apiHash)) {
                    is CloudConeOutcome.Err -> {
                        // A failed listing leaves instanceId null, and info keeps whatever it held
                        // before.
                        _uiState.value = _uiState.value.copy(
                            configured = true,
                            instanceId = null,
                            loading = false,
                            error = resolveError(list)
                        )
                        return@launch
                    }

                    is CloudConeOutcome.Ok -> {
                        // With zero or several instances, id stays null and the branch below
                        // handles it.
                        if (list.value.size == 1) {
                            id = list.value[0].id
                            store.saveInstanceId(id)
                        }
                    }
                }
            }

            // Configured but no instance chosen, so info is reset and discover() can report why
            // none was picked.
            if (id == null) {
                _uiState.value = _uiState.value.copy(
                    configured = true,
                    instanceId = null,
                    info = null,
                    loading = false
                )
                return@launch
            }

            when (val information = CloudConeClient.getInfo(creds.apiKey, creds.apiHash, id)) {
                is CloudConeOutcome.Ok -> {
                    _uiState.value = _uiState.value.copy(
                        configured = true,
                        instanceId = id,
                        info = information.value,
                        loading = false,
                        error = null
                    )
                }

                is CloudConeOutcome.Err -> {
                    // On failure info is not reset, so earlier data remains alongside the error.
                    _uiState.value = _uiState.value.copy(
                        configured = true,
                        instanceId = id,
                        loading = false,
                        error = resolveError(information)
                    )
                }
            }
        }
    }

    fun discover() {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(discovering = true, error = null)

            val creds = store.getCredentials()
            if (creds == null) {
                _uiState.value = _uiState.value.copy(configured = false, discovering = false)
                return@launch
            }

            when (val r = CloudConeClient.listInstances(creds.apiKey, creds.apiHash)) {
                is CloudConeOutcome.Err -> {
                    _uiState.value = _uiState.value.copy(
                        discovering = false,
                        error = resolveError(r)
                    )
                    return@launch
                }

                is CloudConeOutcome.Ok -> {
                    val instances = r.value
                    // Zero instances gives the no-instances error, and three gives the
                    // multiple-instances error with 3 as its format argument.
                    if (instances.isEmpty()) {
                        _uiState.value = _uiState.value.copy(
                            discovering = false,
                            error = getApplication<Application>().getString(R.string.cloudcone_error_no_instances)
                        )
                        return@launch
                    }
                    if (instances.size > 1) {
                        _uiState.value = _uiState.value.copy(
                            discovering = false,
                            error = getApplication<Application>().getString(R.string.cloudcone_error_multiple_instances, instances.size)
                        )
                        return@launch
                    }

                    // Exactly one instance remains at this point.
                    val id = instances[0].id
                    store.saveInstanceId(id)
                    _uiState.value = _uiState.value.copy(
                        configured = true,
                        instanceId = id,
                        discovering = false
                    )
                    // refresh() starts its own coroutine, and because the id is now stored it
                    // skips the listing and fetches info directly.
                    refresh()
                }
            }
        }
    }

    fun reboot() {
        // Nothing is launched when no instance id is in the state, and the id is read before the
        // coroutine starts.
        val id = _uiState.value.instanceId ?: return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(rebooting = true, error = null)

            val creds = store.getCredentials()
            if (creds == null) {
                _uiState.value = _uiState.value.copy(configured = false, rebooting = false)
                return@launch
            }

            when (val outcome = CloudConeClient.reboot(creds.apiKey, creds.apiHash, id)) {
                is CloudConeOutcome.Ok -> {
                    // Success sets message rather than error, and it stays until clearMessage() is
                    // called.
                    _uiState.value = _uiState.value.copy(
                        rebooting = false,
                        message = getApplication<Application>().getString(R.string.cloudcone_reboot_sent)
                    )
                }

                is CloudConeOutcome.Err -> {
                    _uiState.value = _uiState.value.copy(
                        rebooting = false,
                        error = resolveError(outcome)
                    )
                }
            }
        }
    }

    /**
     * Meant to be called once the UI has shown the message, so it is not shown again.
     */
    fun clearMessage() {
        _uiState.value = _uiState.value.copy(message = null)
    }

    fun clearError() {
        _uiState.value = _uiState.value.copy(error = null)
    }
}
