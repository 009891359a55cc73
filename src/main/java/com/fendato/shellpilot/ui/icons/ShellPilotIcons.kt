package com.fendato.shellpilot.ui.icons

import com.fendato.shellpilot.R

/**
 * Maps each UI role to a drawable resource ID so screens share one name per icon. Values are Int
 * IDs from the generated R class, not loaded images. Renaming or removing a drawable file makes
 * its entry fail to compile.
 */
object ShellPilotIcons {
    val Server = R.drawable.ic_server
    val Code = R.drawable.ic_code
    val Log = R.drawable.ic_log
    val Settings = R.drawable.ic_settings
    val Manage = R.drawable.ic_manage
    val Folder = R.drawable.ic_folder
    val Forward = R.drawable.ic_forward
    val File = R.drawable.ic_file
    val ParentDir = R.drawable.ic_parent_dir
    val Upload = R.drawable.ic_upload
    val Download = R.drawable.ic_download
    val Diagnostics = R.drawable.ic_diagnostics
    val Refresh = R.drawable.ic_refresh
    val Power = R.drawable.ic_power
    val Keyboard = R.drawable.ic_keyboard
    val ArrowDown = R.drawable.ic_arrow_down
    val ArrowUp = R.drawable.ic_arrow_up
    val ChevronUp = R.drawable.ic_chevron_up
    val ChevronDown = R.drawable.ic_chevron_down
    val ChevronRight = R.drawable.ic_chevron_right
    val Send = R.drawable.ic_send
    val Play = R.drawable.ic_play
    val Copy = R.drawable.ic_copy
    val Edit = R.drawable.ic_edit
    val Delete = R.drawable.ic_delete
    val Add = R.drawable.ic_add
    val Key = R.drawable.ic_key
    val History = R.drawable.ic_history
    val CheckCircle = R.drawable.ic_check_circle
    val ErrorCircle = R.drawable.ic_error_circle
    val InfoCircle = R.drawable.ic_info_circle
    val Search = R.drawable.ic_search
    val Back = R.drawable.ic_back
    val Close = R.drawable.ic_close
}
