package com.fendato.shellpilot.ui.perf

/**
 * 一次性能快照（[StatsCollector.collect] 的结果）。
 *
 * xxxText 是卡片上显示的短文本（"--" = 暂无数据），xxxFraction 为 0..1 的占用比例，
 * xxxDetail 是详情弹窗里的说明（空串 = 无）。网络速率单位为字节/秒。
 */
data class PerfStats(
    val cpuText: String = "--",
    val cpuFraction: Float = 0f,
    val cpuDetail: String = "",
    val loadText: String = "--",
    val uptimeText: String = "--",
    val memText: String = "--",
    val memFraction: Float = 0f,
    val memDetail: String = "",
    val diskText: String = "--",
    val diskFraction: Float = 0f,
    val diskDetail: String = "",
    val netRateText: String = "--",
    val netDetail: String = "",
    val netDownBps: Long = 0L,
    val netUpBps: Long = 0L,
    val netIfaces: List<NetIfaceStats> = emptyList(),
)
