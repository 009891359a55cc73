package com.fendato.shellpilot.cloudcone

/**
 * CloudCone 单实例的信息。
 * 流量（bandwidth）来自 info 端点的 bandwidth.{used,total,usage}。
 */
data class CloudConeInfo(
    val id: String,
    val status: String?,
    val hostname: String?,
    val mainIp: String?,
    val template: String?,
    val cpu: String?,
    val ramGb: String?,
    val diskGb: String?,
    val bandwidthUsedGb: String?,
    val bandwidthTotalTb: String?,
    val bandwidthUsagePercent: Float?,
)
