/*
 * Keeps four user settings in a private SharedPreferences file and mirrors each one in a read-only
 * StateFlow whose first value comes from storage when the object is built. Each setter normalizes
 * its input, writes it with apply(), then publishes the same value, so the stored value and the
 * flow agree. Font size is clamped to 12–22 sp, and provider and language ids are passed through
 * their fromId lookups. Instances come from get(), which builds one lazily; readAppLanguageId
 * reads the same file and key without creating it.
 */
package com.fendato.shellpilot.data

import android.content.Context
import android.content.SharedPreferences
import com.fendato.shellpilot.ai.AiProvider
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 轻量偏好存储（SharedPreferences）：终端字体大小、防息屏开关、AI 提供方、应用语言
 * 对外暴露 StateFlow。单例持有。
 */
class SettingsStore(context: Context) {

    /**
     * Declared before the flows below because their initializers read it, and Kotlin runs property
     * initializers in declaration order.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Seeded through loadFontSize, so a stored value outside the range is clamped before any
     * collector sees it.
     */
    private val _terminalFontSizeSp = MutableStateFlow(loadFontSize())
    val terminalFontSizeSp: StateFlow<Float> = _terminalFontSizeSp.asStateFlow()

    private val _keepAwake = MutableStateFlow(prefs.getBoolean(KEY_KEEP_AWAKE, false))
    val keepAwake: StateFlow<Boolean> = _keepAwake.asStateFlow()

    /** AI 提供方 id，默认智谱 */
    private val _aiProviderId = MutableStateFlow(
        prefs.getString(KEY_AI_PROVIDER, AiProvider.Zhipu.id) ?: AiProvider.Zhipu.id
    )
    val aiProviderId: StateFlow<String> = _aiProviderId.asStateFlow()

    /** 应用语言 id（[AppLanguage]），默认跟随系统 */
    private val _appLanguageId = MutableStateFlow(
        prefs.getString(KEY_APP_LANGUAGE, AppLanguage.SYSTEM.id) ?: AppLanguage.SYSTEM.id
    )
    val appLanguageId: StateFlow<String> = _appLanguageId.asStateFlow()

    fun setTerminalFontSize(sp: Float) {
        // For example, 30f becomes 22f and 8f becomes 12f, and that clamped value is what is both
        // saved and emitted.
        val clamped = sp.coerceIn(MIN_FONT_SP, MAX_FONT_SP)
        // apply() commits to disk asynchronously; the flow is updated immediately after, without
        // waiting for the write.
        prefs.edit().putFloat(KEY_FONT_SIZE, clamped).apply()
        _terminalFontSizeSp.value = clamped
    }

    fun setKeepAwake(on: Boolean) {
        prefs.edit().putBoolean(KEY_KEEP_AWAKE, on).apply()
        _keepAwake.value = on
    }

    /** 切换 AI 提供方；id 经 [AiProvider.fromId] 规范化后保存 */
    fun setAiProviderId(id: String) {
        // Only the id returned by fromId is saved and emitted, never the raw argument.
        val safe = AiProvider.fromId(id).id
        prefs.edit().putString(KEY_AI_PROVIDER, safe).apply()
        _aiProviderId.value = safe
    }

    /** 切换应用语言；id 经 [AppLanguage.fromId] 规范化后保存 */
    fun setAppLanguageId(id: String) {
        val safe = AppLanguage.fromId(id).id
        prefs.edit().putString(KEY_APP_LANGUAGE, safe).apply()
        _appLanguageId.value = safe
    }

    private fun loadFontSize(): Float {
        return prefs.getFloat(KEY_FONT_SIZE, DEFAULT_FONT_SP)
            .coerceIn(MIN_FONT_SP, MAX_FONT_SP)
    }

    companion object {
        const val DEFAULT_FONT_SP = 13f
        const val MIN_FONT_SP = 12f
        const val MAX_FONT_SP = 22f

        private const val PREFS_NAME = "settings"
        private const val KEY_FONT_SIZE = "terminal_font_size_sp"
        private const val KEY_KEEP_AWAKE = "keep_awake"
        private const val KEY_AI_PROVIDER = "ai_provider"
        private const val KEY_APP_LANGUAGE = "app_language"

        /**
         * 同步读取已保存的应用语言 id（无需创建单例）。
         */
        fun readAppLanguageId(context: Context): String =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_APP_LANGUAGE, AppLanguage.SYSTEM.id)
                ?: AppLanguage.SYSTEM.id

        @Volatile
        private var INSTANCE: SettingsStore? = null

        /**
         * Double-checked locking: the volatile field gives a lock-free fast path, and the second
         * check inside synchronized stops two threads from each creating an instance;
         * applicationContext is used when non-null so the singleton does not keep the caller's
         * context.
         */
        fun get(context: Context): SettingsStore =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: SettingsStore(context.applicationContext ?: context).also {
                    INSTANCE = it
                }
            }
    }
}
