package com.fendato.shellpilot.ui.home

import com.fendato.shellpilot.R

/**
 * Each command ends with 2>&1, so stderr is captured with stdout.
 */
val QuickCommands = listOf(
    QuickCommand(R.string.home_quick_update_system, "apt update && apt upgrade -y 2>&1", 180_000L),
    QuickCommand(R.string.home_quick_check_disk, "df -h / 2>&1", 30_000L),
    QuickCommand(R.string.home_quick_restart_service, "systemctl restart hysteria-server 2>&1", 60_000L)
)
