package com.fendato.shellpilot.cloudcone

/** 账号下的一台实例（发现实例时列出）：id 与显示名 */
data class CloudConeInstanceSummary(val id: String, val label: String)
