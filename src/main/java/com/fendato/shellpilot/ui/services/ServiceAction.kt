package com.fendato.shellpilot.ui.services

import androidx.annotation.StringRes
import com.fendato.shellpilot.R

/** Operations that can be run on a systemd service, with their systemctl verb. */
enum class ServiceAction(val systemctlVerb: String, @StringRes val labelRes: Int) {
    /**
     * Each verb must be a literal systemctl subcommand, like restart, not a display label.
     */
    RESTART("restart", R.string.services_action_restart),
    STOP("stop", R.string.services_action_stop),
    START("start", R.string.services_action_start),
}
