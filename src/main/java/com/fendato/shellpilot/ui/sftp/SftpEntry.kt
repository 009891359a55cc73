/*
 * Immutable record of one listed item; equality compares all five fields.
 */
package com.fendato.shellpilot.ui.sftp

data class SftpEntry(
    val name: String,
    val path: String,
    val isDir: Boolean,
    val size: Long,
    val mtimeSec: Long,
)
