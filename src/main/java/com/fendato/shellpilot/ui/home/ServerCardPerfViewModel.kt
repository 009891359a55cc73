/*
 * Polls every home-screen server for TCP latency and SSH performance stats and publishes them as
 * one UiState flow keyed by server id. Each Worker holds one server's polling job. startAll
 * launches poll on the IO dispatcher for idle workers, onHidden cancels them, and removeWorker
 * cancels one and drops its entries. Each round measures latency, picks a connection, rebuilds the
 * StatsCollector if that connection changed, collects, publishes, then waits POLL_INTERVAL_MS. Any
 * self-opened connection belongs to its poll call and is closed in that call's finally block.
 */
package com.fendato.shellpilot.ui.home

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fendato.shellpilot.ShellPilotApp
import com.fendato.shellpilot.data.Server
import com.fendato.shellpilot.ssh.JumpHopResolver
import com.fendato.shellpilot.ssh.KeyStore
import com.fendato.shellpilot.ssh.KnownHostsStore
import com.fendato.shellpilot.ssh.PasswordStore
import com.fendato.shellpilot.ssh.SshConnectionManager
import com.fendato.shellpilot.ui.perf.PerfStats
import com.fendato.shellpilot.ui.perf.StatsCollector
import com.fendato.shellpilot.util.SpLog
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 首页服务器卡片的实时数据：TCP 延迟 / 在线状态，以及 CPU、内存、磁盘、网络。
 *
 * - 每台服务器一个 [Worker]（由 [setServers] 增删），只在首页可见时轮询（[onVisible] / [onHidden]）。
 * - 延迟：每轮一次 [measureTcpLatency]。
 * - 性能：该服务器有已连接的终端 tab 时借用它的连接；否则有已保存凭据时自建一条采样连接。
 *   每轮经 [StatsCollector] 跑一条 exec；CPU / 网络要两轮样本才有数值。
 */
class ServerCardPerfViewModel(app: Application) : AndroidViewModel(app) {

    data class UiState(
        val stats: Map<Long, PerfStats> = emptyMap(),
        val latencyMs: Map<Long, Long> = emptyMap(),
        val onlineIds: Set<Long> = emptySet(),
    )

    private val _uiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    /** 一台服务器的轮询任务；采样连接归任务自己所有，任务结束即关闭。 */
    class Worker(val server: Server) {
        /**
         * A null or inactive job is what lets startAll launch a fresh poll for this worker.
         */
        var job: Job? = null
    }

    /** serverId → Worker（主线程增删，轮询线程只读） */
    internal val workers: MutableMap<Long, Worker> = ConcurrentHashMap()

    /** 首页当前是否可见；不可见时不轮询 */
    internal var visible = false
        private set

    /** 有主机和合法端口的服务器才探测 */
    internal fun eligible(server: Server): Boolean = server.host.isNotBlank() && server.port in 1..65535

    /** 给每个还没在跑的 Worker 启动轮询 */
    internal fun startAll() {
        for (w in workers.values) {
            // Skipping active jobs makes repeated onVisible calls start only one poller per
            // server.
            if (w.job?.isActive == true) continue
            w.job = viewModelScope.launch(Dispatchers.IO) { poll(w) }
        }
    }

    internal fun removeWorker(id: Long) {
        // The worker is removed from the map first. A round already in flight then fails the
        // identity check before publish and cannot write back the entries cleared here.
        workers.remove(id)?.job?.cancel()
        _uiState.update { UiState(it.stats - id, it.latencyMs - id, it.onlineIds - id) }
    }

    fun onVisible() {
        visible = true
        startAll()
    }

    fun onHidden() {
        visible = false
        // 可能连续调用两次：只取消，幂等
        for (w in workers.values) {
            // Nulling the job after cancelling it lets the next startAll relaunch without waiting
            // for the old job to finish.
            w.job?.cancel()
            w.job = null
        }
    }

    private suspend fun poll(w: Worker) {
        val app = getApplication<Application>()
        val s = w.server
        var own: SshConnectionManager? = null
        var collector: StatsCollector? = null
        var collectorMgr: SshConnectionManager? = null
        // skipRounds counts down the rounds to wait before retrying after a failed self-opened
        // connection.
        var skipRounds = 0
        try {
            while (true) {
                val latency = measureTcpLatency(s.host, s.port)
                var mgr = liveManager(s.id)
                // A connected terminal tab is preferred, and the own connection is closed so the
                // server never holds both at once.
                if (mgr != null) {
                    // 有活动会话就不再占用自建连接
                    own?.let { runCatching { it.close() } }
                    own = null
                } else if (latency != null || s.jumpHostId != null) {
                    // skipRounds is decremented only when a reconnect is due. After a failure sets
                    // it to 10, rounds see 10 down to 1 and skip, and the 11th round sees 0 and
                    // retries.
                    if (own?.isConnected != true && skipRounds-- <= 0) {
                        own?.let { runCatching { it.close() } }
                        own = openOwnConnection(s)
                        // 无凭据或连接失败：隔几轮再试，凭据稍后保存也能用上
                        if (own == null) skipRounds = RETRY_ROUNDS
                    }
                    // If the open failed or the connection dropped, mgr becomes null, which also
                    // discards the collector below.
                    mgr = own?.takeIf { it.isConnected }
                }
                // 换了连接就换采样器（上一轮样本属于旧连接，重新累积）
                if (collectorMgr !== mgr) {
                    collector = mgr?.let { StatsCollector(it, app) }
                    collectorMgr = mgr
                }
                // If cancellation caused the failure, ensureActive rethrows it instead of logging
                // a stats error.
                val stats = collector?.let { c ->
                    runCatching { c.collect() }
                        .onFailure { e ->
                            currentCoroutineContext().ensureActive()
                            SpLog.w(TAG, "stats ${s.name} failed: ${e.message}")
                            // Only the own connection is closed on failure; a tab's connection is
                            // left to its tab. The next round then reopens, because skipRounds is
                            // already at or below zero.
                            if (mgr === own) {
                                own?.let { runCatching { it.close() } }
                                own = null
                            }
                        }
                        .getOrNull()
                }
                // A job cancelled during collect stops here rather than publishing a stale round.
                currentCoroutineContext().ensureActive()
                // 已被移除的服务器不再写回
                if (workers[s.id] === w) publish(s.id, latency, stats)
                delay(POLL_INTERVAL_MS)
            }
        } finally {
            // NonCancellable lets the close run even though the job has already been cancelled.
            own?.let { m -> withContext(NonCancellable) { runCatching { m.close() } } }
        }
    }

    private fun publish(id: Long, latency: Long?, stats: PerfStats?) {
        // A server counts as online if either the TCP probe or the SSH stats succeeded, which
        // covers jump-host servers with no latency.
        val online = latency != null || stats != null
        _uiState.update { st ->
            UiState(
                stats = when {
                    // Previous stats are kept while the server is online but this round returned
                    // none, so the gauges don't disappear between samples.
                    stats != null -> st.stats + (id to stats)
                    // 离线时旧数据已无意义
                    !online -> st.stats - id
                    else -> st.stats
                },
                latencyMs = if (latency != null) st.latencyMs + (id to latency) else st.latencyMs - id,
                onlineIds = if (online) st.onlineIds + id else st.onlineIds - id,
            )
        }
    }

    /** 该服务器已连接的终端 tab 的连接 */
    private fun liveManager(serverId: Long): SshConnectionManager? =
        (getApplication<Application>() as? ShellPilotApp)?.tabs?.value
            ?.firstOrNull { it.server.id == serverId && it.manager.isConnected }
            ?.manager

    /** 用已保存的凭据（和跳板机）建一条采样连接；无凭据或失败时返回 null。 */
    private suspend fun openOwnConnection(s: Server): SshConnectionManager? {
        val app = getApplication<Application>()
        // Password auth puts the password in first. Key auth puts an empty string in first and the
        // KeyStore pair in second and third. Any exception from either store counts as having no
        // credentials.
        val creds = runCatching<Triple<String, String?, String?>?> {
            if (s.authType == "key") {
                KeyStore(app).getForServer(s.identityId, s.id)?.let { Triple("", it.first, it.second) }
            } else {
                PasswordStore(app).get(s.id)?.let { Triple(it, null, null) }
            }
        }.getOrNull() ?: return null
        // A failure resolving the jump host returns null before any manager is created, so there
        // is nothing to close.
        val jump = runCatching { JumpHopResolver.resolve(app, s) }.getOrElse { return null }
        val mgr = SshConnectionManager(app.cacheDir)
        val result = mgr.connect(s, creds.first, creds.second, creds.third, KnownHostsStore(app), jump)
        return if (result.isSuccess) {
            mgr
        } else {
            SpLog.w(TAG, "stats connection to ${s.name} failed: ${result.exceptionOrNull()?.message}")
            // The failed manager is closed before returning null, so a failed attempt leaves no
            // open resources.
            runCatching { mgr.close() }
            null
        }
    }

    override fun onCleared() {
        // viewModelScope 随后取消，各任务在 finally 里关闭自己的连接
        workers.values.forEach { it.job?.cancel() }
        super.onCleared()
    }

    private companion object {
        const val TAG = "CardPerf"
        const val POLL_INTERVAL_MS = 3_000L
        /** 自建连接失败后跳过的轮数（约 30 秒） */
        const val RETRY_ROUNDS = 10
    }
}
