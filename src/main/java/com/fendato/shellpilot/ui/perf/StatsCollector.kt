/*
 * Samples a remote host's CPU, memory, disk, network and load by running one shell command through
 * the connection manager and cutting its output into tagged segments. collect() hands each segment
 * to its parser. CPU and network rates are computed against the previous call's cached raw text
 * and timestamp, so an instance keeps state between calls and its first call yields no rates.
 */
package com.fendato.shellpilot.ui.perf

import android.content.Context
import android.os.SystemClock
import com.fendato.shellpilot.ssh.SshConnectionManager

/**
 * 通过**一条** exec 通道读取主机 `/proc`，解析出性能看板数据。
 *
 * 只读 `/proc/stat`（CPU）、`/proc/meminfo`（内存）、`df -B1 /`（磁盘）、
 * `/proc/net/dev`（网络）、`/proc/loadavg`+`/proc/uptime`（负载/时长）。
 *
 * CPU 与网络是速率类指标，靠连续采样差分得到——因此在 [prevStat] / [prevNet] 等
 * **实例字段**里缓存上一轮数据，本类做差分得到区间速率。
 * 速率类值为 -1f/"--" 表示本轮尚无增量（第一次采样，需至少两轮才有差分）。
 */
class StatsCollector(private val mgr: SshConnectionManager, private val context: Context) {

    /** 上一轮的 `/proc/stat` 首行（含 cpu 累计 jiffies），用于差分得到 CPU 占用率。 */
    private var prevStat: String? = null
    /**
     * Timestamp of prevStat; 0 means no sample yet, which the guard in collect() treats as
     * missing.
     */
    private var prevStatAtMs: Long = 0L

    /** 上一轮的 `/proc/net/dev` 块，用于差分得到网络吞吐。 */
    private var prevNet: String? = null
    private var prevNetAtMs: Long = 0L

    /** 采集一次性能快照。 */
    suspend fun collect(): PerfStats {
        // A failed exec throws out of collect() before any cache is touched.
        val out = mgr.exec(STATS_COMMAND).getOrThrow()
        // elapsedRealtime is monotonic, so wall-clock changes cannot distort the interval.
        val nowMs = SystemClock.elapsedRealtime()
        val seg = splitSegments(out)

        // —— CPU（差分）——
        val curStat = seg["STAT"]
        // The -1f default means no CPU value this round and is rendered as "--" below.
        var cpu = -1f to ""
        if (prevStat != null && curStat != null && prevStatAtMs > 0L) {
            // For example, samples taken 2500 ms apart give dtSec = 2.5.
            val dtSec = (nowMs - prevStatAtMs) / 1000.0
            cpu = parseCpu(prevStat!!, curStat, dtSec, context)
        }
        // 无论本轮能否出 CPU，都更新缓存，保证下一轮有上一轮数据
        if (curStat != null) { prevStat = curStat; prevStatAtMs = nowMs }

        // —— 内存 ——
        val mem = parseMem(seg["MEM"], context)

        // —— 磁盘 ——
        val disk = parseDisk(seg["DF"], context)

        // —— 网络（总量 + 逐接口，差分）——
        val curNet = seg["NET"]
        // On the first call prevNetAtMs is 0, so this span is meaningless, but parseNet is skipped
        // then.
        val netDtSec = (nowMs - prevNetAtMs) / 1000.0
        var net = NetResult("--", "", 0L, 0L)
        if (prevNet != null && curNet != null && prevNetAtMs > 0L) {
            net = parseNet(prevNet!!, curNet, netDtSec, context)
        }
        // This call is not guarded, so parseNetIfaces receives a null prevNet or curNet on the
        // first call or when the segment is missing.
        val ifaceRates = parseNetIfaces(prevNet, curNet, netDtSec)
        // If the NET segment is absent, the older baseline is kept and the next interval spans
        // both calls.
        if (curNet != null) { prevNet = curNet; prevNetAtMs = nowMs }

        // —— 负载 / 开机时长 ——
        val (load, uptime) = parseLoadUptime(seg["LOAD"], context)

        // A CPU fraction of 0.237 becomes "23%" because toInt truncates, and -1 is clamped to 0 so
        // the fraction stays non-negative.
        return PerfStats(
            cpuText = if (cpu.first < 0f) "--" else "${(cpu.first * 100).toInt()}%",
            cpuFraction = cpu.first.coerceAtLeast(0f),
            cpuDetail = cpu.second,
            loadText = load,
            uptimeText = uptime,
            memText = mem.second,
            memFraction = mem.first,
            memDetail = mem.third,
            diskText = disk.second,
            diskFraction = disk.first,
            diskDetail = disk.third,
            netRateText = net.text,
            netDetail = net.detail,
            netDownBps = net.downBps,
            netUpBps = net.upBps,
            netIfaces = ifaceRates
        )
    }

    /**
     * 把一条 exec 的合并输出按分段标记切开，返回 标记名(STAT/MEM/DF/NET/LOAD) → 段内容；
     * 空段存 null。
     */
    private fun splitSegments(out: String): Map<String, String?> {
        // A repeated tag reuses its existing builder, so that segment's lines accumulate.
        val buckets = LinkedHashMap<String, StringBuilder>()
        // Lines before the first marker have no bucket and are dropped.
        var cur: StringBuilder? = null
        out.lineSequence().forEach { line ->
            val tag = when (line.trim()) {
                "__STAT__" -> "STAT"; "__MEM__" -> "MEM"; "__DF__" -> "DF"
                "__NET__" -> "NET"; "__LOAD__" -> "LOAD"; else -> null
            }
            if (tag != null) { cur = buckets.getOrPut(tag) { StringBuilder() } }
            else cur?.append(line)?.append('\n')
        }
        // A segment that is blank after trimming maps to null, and a tag never seen is absent from
        // the map, so lookups for either give null.
        return buckets.mapValues { it.value.toString().trim().ifEmpty { null } }
    }

    companion object {
        /**
         * 一条命令读完所有指标。各段用 `__X__` 标记分隔，客户端按标记切块，避免交错。
         */
        private const val STATS_COMMAND =
            "echo __STAT__; cat /proc/stat | head -n 1; " +
            "echo __MEM__; cat /proc/meminfo; " +
            "echo __DF__; df -B1 / | tail -n 1; " +
            "echo __NET__; cat /proc/net/dev; " +
            "echo __LOAD__; cat /proc/loadavg; cat /proc/uptime"
    }
}
