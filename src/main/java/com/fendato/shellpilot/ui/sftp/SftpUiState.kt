/*
 * Immutable snapshot of the file-browser screen; every field has a default, so the no-argument
 * constructor gives the idle state. Connection, listing, diagnostics and search keep separate
 * flags, so one can be busy while another shows data. A null searchResults is distinct from an
 * empty list, which means a search found nothing.
 */
package com.fendato.shellpilot.ui.sftp

data class SftpUiState(
    val connecting: Boolean = false,
    val ready: Boolean = false,
    val path: String = "",
    val entries: List<SftpEntry> = emptyList(),
    val loading: Boolean = false,
    val error: String? = null,
    /** 降级 exec 模式。 */
    val execOnly: Boolean = false,
    /** 「诊断」面板开关。 */
    val showDiag: Boolean = false,
    val diagRunning: Boolean = false,
    val diagSteps: List<SftpDiagStep> = emptyList(),
    /** 搜索：searchResults 为 null 表示未搜或已清。 */
    val searching: Boolean = false,
    val searchResults: List<SftpEntry>? = null,
    val searchQuery: String = "",
    /** 是否递归搜子文件夹（否则仅当前目录直接子项）。 */
    val searchRecursive: Boolean = false,
    /** 搜索结果是否被截断。 */
    val searchTruncated: Boolean = false,
)
