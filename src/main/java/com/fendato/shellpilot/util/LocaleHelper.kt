package com.fendato.shellpilot.util

import android.content.Context
import android.content.res.Configuration
import com.fendato.shellpilot.data.AppLanguage
import com.fendato.shellpilot.data.SettingsStore
import java.util.Locale

/**
 * 应用内语言：按 SettingsStore 保存的 AppLanguage 包装 Context；跟随系统时原样返回。
 */
object LocaleHelper {
    fun wrap(base: Context): Context {
        val locale = AppLanguage.fromId(SettingsStore.readAppLanguageId(base)).toLocale() ?: return base
        Locale.setDefault(locale)
        val config = Configuration(base.resources.configuration)
        config.setLocale(locale)
        return base.createConfigurationContext(config)
    }
}
