/*
 * Collects the app's drawable resource IDs in one object so UI code can name icons through these
 * properties instead of reaching into the generated R class directly. Each property holds an Int
 * resource ID, not a loaded image, so callers pass it to whatever loads drawables.
 */
package com.fendato.shellpilot.ui.icons

import com.fendato.shellpilot.R

/**
 * Kotlin initializes this object once, on first access, and every caller then shares the same
 * instance, so adding an icon means adding a matching drawable resource.
 */
object ShellPilotIcons {
    val server = R.drawable.ic_server
    val code = R.drawable.ic_code
    val log = R.drawable.ic_log
    val settings = R.drawable.ic_settings
    val manage = R.drawable.ic_manage
    val folder = R.drawable.ic_folder
    val forward = R.drawable.ic_forward
    val file = R.drawable.ic_file
    val parentDir = R.drawable.ic_parent_dir
    val upload = R.drawable.ic_upload
    val download = R.drawable.ic_download
    val diagnostics = R.drawable.ic_diagnostics
    val refresh = R.drawable.ic_refresh
    val power = R.drawable.ic_power
    val keyboard = R.drawable.ic_keyboard
    val arrowDown = R.drawable.ic_arrow_down
    val arrowUp = R.drawable.ic_arrow_up
    val chevronUp = R.drawable.ic_chevron_up
    val chevronDown = R.drawable.ic_chevron_down
    val chevronRight = R.drawable.ic_chevron_right
    val send = R.drawable.ic_send
    val play = R.drawable.ic_play
    val copy = R.drawable.ic_copy
    val edit = R.drawable.ic_edit
    val delete = R.drawable.ic_delete
    val add = R.drawable.ic_add
    val key = R.drawable.ic_key
    val history = R.drawable.ic_history
    val checkCircle = R.drawable.ic_check_circle
    val errorCircle = R.drawable.ic_error_circle
    val infoCircle = R.drawable.ic_info_circle
    val search = R.drawable.ic_search
    val back = R.drawable.ic_back
    val close = R.drawable.ic_close
}
