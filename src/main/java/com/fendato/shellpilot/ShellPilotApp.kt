package com.fendato.shellpilot

import android.app.Application
import android.content.Context
import com.fendato.shellpilot.ssh.ForwardManager
import com.fendato.shellpilot.ssh.PasswordStore
import com.fendato.shellpilot.util.LocaleHelper
import com.fendato.shellpilot.util.SpLog
import java.security.Security
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.bouncycastle.jce.provider.BouncyCastleProvider

class ShellPilotApp : Application() {

    /**
     * 应用级 CoroutineScope：生命周期 = Application。
     *
     * SupervisorJob 确保单个子协程失败不会取消整个 scope。
     */
    val appScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** 全部 SSH tab（按打开顺序） */
    private val _tabs = MutableStateFlow<List<ActiveSshSession>>(emptyList())
    val tabs: StateFlow<List<ActiveSshSession>> = _tabs.asStateFlow()

    /** 当前显示的 tab id（null = 没有活跃 SSH） */
    private val _activeTabId = MutableStateFlow<Long?>(null)
    val activeTabId: StateFlow<Long?> = _activeTabId.asStateFlow()

    /**
     * 当前显示的 tab：按 activeTabId 在 tabs 里找。
     */
    val sshSession: ActiveSshSession?
        get() = _tabs.value.firstOrNull { it.id == _activeTabId.value }

    /** 推一个新 tab 进去，并把它设为当前 tab */
    fun addTab(session: ActiveSshSession) {
        // The list is updated before the active id, so the new id already resolves in sshSession.
        _tabs.value = _tabs.value + session
        _activeTabId.value = session.id
    }

    /** 切到指定 tab（按 id 找；找不到 no-op） */
    fun setActiveTab(id: Long) {
        // Unknown ids are ignored, which keeps activeTabId either null or an id present in tabs.
        if (_tabs.value.any { it.id == id }) {
            _activeTabId.value = id
        }
    }

    /**
     * 关闭指定 tab；返回剩余 tab 数（找不到时返回当前 tab 数）。
     * 若关的是当前 tab，activeTabId 重置为相邻 tab 的 id。
     */
    fun removeTab(id: Long): Int {
        val cur = _tabs.value
        val idx = cur.indexOfFirst { it.id == id }
        if (idx < 0) return cur.size
        // Ids are unique, so exactly the tab at idx is removed. Example: with ids [1,2,3], closing
        // active 2 leaves [1,3] and activates 3, while closing active 3 leaves [1,2] and activates
        // 2.
        val next = cur - cur[idx]
        _tabs.value = next

        if (_activeTabId.value == id) {
            // 关的是当前 tab → 切到相邻的（同位置的下一个；若是末尾则切末尾）
            _activeTabId.value = when {
                next.isEmpty() -> null
                idx < next.size -> next[idx].id        // 切到原位置的下一个
                else -> next.last().id                  // 关的是末尾，切到末尾
            }
        }
        return next.size
    }

    /** 全部清空 */
    fun clearTabs() {
        _tabs.value = emptyList()
        _activeTabId.value = null
    }

    /**
     * 把持久化的 locale 应用到 base context。
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleHelper.wrap(base))
    }

    override fun onCreate() {
        super.onCreate()
        // 用 BouncyCastle 替换 Security 中的 "BC" provider，并放在最高优先级。
        Security.removeProvider("BC")
        Security.insertProviderAt(BouncyCastleProvider(), 1)
        // 后台预热 PasswordStore；失败时记录错误日志。
        appScope.launch(Dispatchers.IO) {
            // runCatching keeps a warmup failure from escaping into appScope.
            runCatching { PasswordStore(this@ShellPilotApp).warmUp() }
                .onFailure { SpLog.e("ShellPilotApp", "password store warmup failed: ${it.message}") }
        }
    }

    /** 端口转发管理器：全局持有 */
    val forwardManager = ForwardManager()
}
