package com.fendato.shellpilot.ui.sftp

/** 自检结果的一行：步骤名 + 成败 + 详情。 */
data class SftpDiagStep(val name: String, val ok: Boolean, val detail: String)
