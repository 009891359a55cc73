/*
 * Turns raw /proc/stat, /proc/meminfo, df, /proc/net/dev, /proc/loadavg and /proc/uptime text into
 * the fractions, strings and byte counts the home gauges display, and formats bytes and rates. CPU
 * and network work on differences between two samples taken dtSec seconds apart; memory, disk and
 * load use one sample. The CPU parser signals "no value" with -1f, and the network parsers signal
 * it with "--" or zero rates and hasRates = false.
 */
package com.fendato.shellpilot.ui.perf

import android.content.Context
import com.fendato.shellpilot.R
import java.util.Locale

/*
 * [StatsCollector] 用到的 /proc 文本解析。都是纯函数：同样的输入给同样的结果，
 * 无法解析时返回 "--" / 空串，不抛异常。
 */

private val WS = Regex("\\s+")

/** 无数据时的 (比例, 文本, 详情) */
private val NO_USAGE = Triple(0f, "--", "")

/**
 * 两次 `/proc/stat` 首行的差分：忙碌 jiffies / 总 jiffies（idle 含 iowait）。
 * 返回 (0..1 占用率, 采样间隔说明)；计数没有前进或无法解析时为 (-1f, "")。
 */
fun parseCpu(prev: String, cur: String, dtSec: Double, context: Context): Pair<Float, String> {
    val a = cpuJiffies(prev) ?: return -1f to ""
    val b = cpuJiffies(cur) ?: return -1f to ""
    // Example: prev (1000, 800) and cur (1200, 950) give dTotal 200 and dIdle 150, so busy = 50 /
    // 200 = 0.25.
    val dTotal = b.first - a.first
    val dIdle = b.second - a.second
    // 同一份样本或计数被重置（重启）时没有可用的增量
    if (dTotal <= 0L || dIdle < 0L) return -1f to ""
    val busy = ((dTotal - dIdle).toDouble() / dTotal).toFloat().coerceIn(0f, 1f)
    // Locale.US keeps a decimal point in the interval text, e.g. "3.0", whatever the device
    // locale.
    val detail = context.getString(R.string.home_perf_cpu_sample, String.format(Locale.US, "%.1f", dtSec))
    return busy to detail
}

/**
 * `cpu  user nice system idle iowait irq softirq steal guest guest_nice` → (总量, 空闲)。
 * guest 已计入 user，只累加前 8 项。
 */
private fun cpuJiffies(text: String): Pair<Long, Long>? {
    val lines = text.lineSequence().map { it.trim() }
    // The aggregate line whose first token is exactly "cpu" is preferred over per-core lines such
    // as cpu0. Any line starting with "cpu" is the fallback.
    val line = lines.firstOrNull { it.split(WS).firstOrNull() == "cpu" }
        ?: lines.firstOrNull { it.startsWith("cpu") }
        ?: return null
    val nums = line.split(WS).drop(1).mapNotNull { it.toLongOrNull() }
    // At least four numbers are needed because idle sits at index 3.
    if (nums.size < 4) return null
    // Example: "cpu 10 0 5 80 5 0 0 0 2 0" gives total 100 (first eight) and idle 85 (idle plus
    // iowait).
    val total = nums.take(8).sum()
    val idle = nums[3] + (nums.getOrNull(4) ?: 0L)
    return total to idle
}

/**
 * `/proc/meminfo` → (已用比例, 百分比文本, "已用 / 总量")。
 * 已用 = MemTotal − MemAvailable；老内核没有 MemAvailable 时用 MemFree + Buffers + Cached 估算。
 */
fun parseMem(text: String?, context: Context): Triple<Float, String, String> {
    if (text == null) return NO_USAGE
    val kb = HashMap<String, Long>()
    text.lineSequence().forEach { line ->
        val idx = line.indexOf(':')
        if (idx <= 0) return@forEach
        // Takes the first number after the colon, e.g. "MemTotal:   8000 kB" maps to 8000. Lines
        // without a number are skipped.
        val v = line.substring(idx + 1).trim().split(WS).firstOrNull()?.toLongOrNull() ?: return@forEach
        kb[line.substring(0, idx).trim()] = v
    }
    // A missing or zero MemTotal returns no data, which also avoids dividing by zero below.
    val total = kb["MemTotal"]?.takeIf { it > 0L } ?: return NO_USAGE
    val available = kb["MemAvailable"]
        ?: ((kb["MemFree"] ?: 0L) + (kb["Buffers"] ?: 0L) + (kb["Cached"] ?: 0L))
    // Clamping makes an available value larger than the total read as 0 used rather than a
    // negative amount.
    val used = (total - available).coerceIn(0L, total)
    val fraction = used.toFloat() / total
    return Triple(
        fraction,
        percentText(fraction),
        context.getString(R.string.home_perf_used_total, formatBytes(used * 1024), formatBytes(total * 1024)),
    )
}

/**
 * `df -B1 /` 的数据行 → (已用比例, 百分比文本, "已用 / 总量 (挂载点)")。
 * 设备名过长时 df 会把数据折到下一行，所以字段从行尾往前数：总量 已用 可用 Use% 挂载点。
 */
fun parseDisk(text: String?, context: Context): Triple<Float, String, String> {
    // The last non-empty line is the data row, whether or not df wrapped the device name onto the
    // line above.
    val line = text?.lineSequence()?.map { it.trim() }?.lastOrNull { it.isNotEmpty() } ?: return NO_USAGE
    val t = line.split(WS)
    if (t.size < 5) return NO_USAGE
    // Example: "/dev/sda1 100 40 60 40% /" has six fields, so t[1] = 100 is the total, t[2] = 40
    // is used, and the mount is "/".
    val total = t[t.size - 5].toLongOrNull()?.takeIf { it > 0L } ?: return NO_USAGE
    val used = t[t.size - 4].toLongOrNull()?.coerceIn(0L, total) ?: return NO_USAGE
    val fraction = used.toFloat() / total
    return Triple(
        fraction,
        percentText(fraction),
        context.getString(R.string.home_perf_used_total_mount, formatBytes(used), formatBytes(total), t.last()),
    )
}

/**
 * 两次 `/proc/net/dev` 的差分：除 lo 外所有接口的下行 / 上行速率之和（字节/秒）。
 * text 为速率，detail 为当前累计收发量。计数器被重置（接口重建、回绕）的接口本轮按 0 计。
 */
fun parseNet(prev: String, cur: String, dtSec: Double, context: Context): NetResult {
    val b = netCounters(cur)
    // The previous sample is only read once there is a usable interval and at least one current
    // interface.
    if (dtSec <= 0.0 || b.isEmpty()) return NetResult("--", "", 0L, 0L)
    val a = netCounters(prev)
    var dRx = 0L
    var dTx = 0L
    var rxTotal = 0L
    var txTotal = 0L
    for ((name, c) in b) {
        rxTotal += c.first
        txTotal += c.second
        // An interface missing from prev adds to the totals but contributes no rate this round.
        val p = a[name] ?: continue
        dRx += (c.first - p.first).coerceAtLeast(0L)
        dTx += (c.second - p.second).coerceAtLeast(0L)
    }
    // Example: dRx 3000 bytes over dtSec 2.0 gives 1500 B/s.
    val down = (dRx / dtSec).toLong()
    val up = (dTx / dtSec).toLong()
    return NetResult(
        text = context.getString(R.string.home_perf_net_rate, formatRate(down), formatRate(up)),
        detail = context.getString(R.string.home_perf_net_rate, formatBytes(rxTotal), formatBytes(txTotal)),
        downBps = down,
        upBps = up,
    )
}

/**
 * 逐接口（除 lo）的累计量与速率。没有上一轮、间隔不为正或计数器被重置时 hasRates = false、速率为 0。
 */
fun parseNetIfaces(prev: String?, cur: String?, dtSec: Double): List<NetIfaceStats> {
    val b = netCounters(cur)
    val a = netCounters(prev)
    return b.map { (name, c) ->
        val p = a[name]
        // A drop in either counter, or a missing previous sample, gives that interface totals
        // only.
        if (p == null || dtSec <= 0.0 || c.first < p.first || c.second < p.second) {
            NetIfaceStats(name, c.first, c.second, 0L, 0L, hasRates = false)
        } else {
            NetIfaceStats(
                name, c.first, c.second,
                ((c.first - p.first) / dtSec).toLong(),
                ((c.second - p.second) / dtSec).toLong(),
                hasRates = true,
            )
        }
    }
}

/** `/proc/net/dev` → 接口名 → (rx 字节, tx 字节)，按出现顺序，不含 lo。 */
private fun netCounters(text: String?): Map<String, Pair<Long, Long>> {
    val out = LinkedHashMap<String, Pair<Long, Long>>()
    text ?: return out
    text.lineSequence().forEach { line ->
        val idx = line.indexOf(':')
        if (idx <= 0) return@forEach
        val name = line.substring(0, idx).trim()
        // Loopback, empty names and names containing '|' are skipped.
        if (name.isEmpty() || name == "lo" || name.contains('|')) return@forEach
        val f = line.substring(idx + 1).trim().split(WS)
        val rx = f.getOrNull(0)?.toLongOrNull() ?: return@forEach
        // After the colon, field 0 is received bytes and field 8 is transmitted bytes, following
        // the eight receive columns of /proc/net/dev.
        val tx = f.getOrNull(8)?.toLongOrNull() ?: return@forEach
        out[name] = rx to tx
    }
    return out
}

/**
 * `/proc/loadavg` + `/proc/uptime` → ("1分 5分 15分" 负载, 开机时长)。缺失项为 "--"。
 */
fun parseLoadUptime(text: String?, context: Context): Pair<String, String> {
    val lines = text?.lineSequence()?.map { it.trim() }?.filter { it.isNotEmpty() }?.toList().orEmpty()
    // loadavg 的第 4 个字段形如 "1/123"；uptime 只有两个秒数
    val loadLine = lines.firstOrNull { it.split(WS).getOrNull(3)?.contains('/') == true }
    val load = loadLine?.split(WS)?.take(3)?.takeIf { p -> p.size == 3 && p.all { it.toDoubleOrNull() != null } }
        ?.joinToString(" ") ?: "--"
    // The uptime line is the other line with exactly two fields, so its first field is seconds
    // since boot.
    val upLine = lines.firstOrNull { it != loadLine && it.split(WS).size == 2 }
    val secs = upLine?.split(WS)?.firstOrNull()?.toDoubleOrNull()
    val uptime = if (secs == null || secs < 0.0) "--" else formatUptime(secs.toLong(), context)
    return load to uptime
}

/** 秒数 → "Nd Nh" / "Nh Nm" / "Nm"（home_uptime_*）。 */
private fun formatUptime(seconds: Long, context: Context): String {
    // Example: 90061 s is 1 day, 1 hour and 1 minute. The days branch shows only days and hours.
    val days = seconds / 86_400L
    val hours = (seconds % 86_400L) / 3_600L
    val minutes = (seconds % 3_600L) / 60L
    return when {
        days > 0L -> context.getString(R.string.home_uptime_days, days, hours)
        hours > 0L -> context.getString(R.string.home_uptime_hours, hours, minutes)
        else -> context.getString(R.string.home_uptime_minutes, minutes)
    }
}

/** 0..1 → "42%"（与 CPU 文本一样取整数部分） */
private fun percentText(fraction: Float): String = "${(fraction * 100).toInt()}%"

/** 字节数 → "512 B" / "1.5 KB" / "120 MB"（1024 进制） */
fun formatBytes(bytes: Long): String {
    // Negative input is shown as 0 B.
    val b = bytes.coerceAtLeast(0L)
    if (b < 1024L) return "$b B"
    val units = arrayOf("KB", "MB", "GB", "TB", "PB")
    var v = b / 1024.0
    var i = 0
    // Division stops at PB, so larger values show as several thousand PB.
    while (v >= 1024.0 && i < units.size - 1) {
        v /= 1024.0
        i++
    }
    // Example: 1536 gives "1.5 KB", and 125829120 gives 120.0, which prints without decimals as
    // "120 MB".
    return String.format(Locale.US, if (v >= 100.0) "%.0f %s" else "%.1f %s", v, units[i])
}

/** 字节/秒 → "1.5 KB/s" */
fun formatRate(bytesPerSec: Long): String = formatBytes(bytesPerSec) + "/s"
