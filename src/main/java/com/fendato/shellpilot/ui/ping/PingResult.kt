package com.fendato.shellpilot.ui.ping

/**
 * 一次 ping 测试的结果。
 */
data class PingResult(
    val host: String,
    val transmitted: Int = 0,
    val received: Int = 0,
    val lossPercent: Int = 100,
    val minMs: Double? = null,
    val avgMs: Double? = null,
    val maxMs: Double? = null,
    val replyTimesMs: List<Double> = emptyList(),
    val resolvedIp: String? = null,
    val error: String? = null
) {
    /** 无错误且至少收到一个回复时视为可达。 */
    val reachable: Boolean get() = error == null && received > 0
}
