package com.fendato.shellpilot

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.fendato.shellpilot.ui.theme.ShellPilotTheme
import com.fendato.shellpilot.util.LocaleHelper

/**
 * 唯一的 Activity：内容全部由 [OnCreateContent] 绘制。
 * 启动 Intent 带 [EXTRA_SERVER_ID]（如快捷设置磁贴）时，写入 [tileConnectId]，由 OnCreateContent 直接连接。
 */
class MainActivity : ComponentActivity() {

    /** 待直接连接的服务器 id；连接发起后由 OnCreateContent 清空 */
    val tileConnectId: MutableState<Long?> = mutableStateOf(null)

    /** 按已保存的应用语言包装，切换语言后重建即生效 */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        readServerId(intent)
        // The Compose compiler does not bridge a class that implements a composable function type,
        // so the instance is invoked from a composable lambda rather than passed as the content.
        val content = OnCreateContent(this)
        setContent { ShellPilotTheme { content() } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        readServerId(intent)
    }

    private fun readServerId(intent: Intent?) {
        val id = intent?.getLongExtra(EXTRA_SERVER_ID, -1L) ?: -1L
        if (id > 0) tileConnectId.value = id
    }

    companion object {
        const val EXTRA_SERVER_ID = "server_id"
    }
}
