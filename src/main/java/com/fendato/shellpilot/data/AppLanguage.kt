/*
 * Maps stored language ids to Java locales and display labels; SYSTEM maps to no locale and an
 * empty label.
 */
package com.fendato.shellpilot.data

import java.util.Locale

enum class AppLanguage(val id: String) {
    SYSTEM("system"),
    CHINESE("zh"),
    ENGLISH("en");

    fun toLocale(): Locale? = when (this) {
        SYSTEM -> null
        CHINESE -> Locale.SIMPLIFIED_CHINESE
        ENGLISH -> Locale.ENGLISH
    }

    fun displayName(): String = when (this) {
        SYSTEM -> ""
        CHINESE -> "中文"
        ENGLISH -> "English"
    }

    companion object {
        /**
         * Unknown ids fall back to SYSTEM, whose toLocale is null.
         */
        fun fromId(id: String): AppLanguage = entries.firstOrNull { it.id == id } ?: SYSTEM
    }
}
