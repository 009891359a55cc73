/*
 * Applies the language stored in SettingsStore. wrap builds a locale-specific Context from a base
 * context, and applyToApp rewrites the Application's resources in place when the user switches.
 */
package com.fendato.shellpilot.util

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import com.fendato.shellpilot.data.AppLanguage
import com.fendato.shellpilot.data.SettingsStore
import java.util.Locale

/**
 * 应用内语言：按 SettingsStore 保存的 AppLanguage 包装 Context；跟随系统时原样返回。
 */
object LocaleHelper {
    fun wrap(base: Context): Context {
        // toLocale() is null when following the system, so the same Context instance comes back
        // unwrapped.
        val locale = AppLanguage.fromId(SettingsStore.readAppLanguageId(base)).toLocale() ?: return base
        Locale.setDefault(locale)
        val config = Configuration(base.resources.configuration)
        config.setLocale(locale)
        return base.createConfigurationContext(config)
    }

    /**
     * 切换语言时立即应用到 Application 的 resources（其 base context 只在启动时包装一次），
     * 让视图模型经 Application 取的文字与界面同步；跟随系统时用系统语言。
     */
    fun applyToApp(context: Context, language: AppLanguage) {
        // When following the system, the first system locale is applied, replacing any earlier
        // in-app choice.
        val locale = language.toLocale() ?: Resources.getSystem().configuration.locales[0]
        Locale.setDefault(locale)
        val res = context.applicationContext.resources
        val config = Configuration(res.configuration)
        config.setLocale(locale)
        @Suppress("DEPRECATION")
        res.updateConfiguration(config, res.displayMetrics)
    }
}
