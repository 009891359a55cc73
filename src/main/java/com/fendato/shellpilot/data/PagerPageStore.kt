/*
 * Persists a single page index in SharedPreferences, clamped to 0 or 1 on both write and read.
 */
package com.fendato.shellpilot.data

import android.content.Context
import android.content.SharedPreferences

class PagerPageStore(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // 記住最後一頁；clamp 到 [0, 1]，遺留的越界值不會被用上。
    fun get(): Int = prefs.getInt(KEY_PAGE, 0).coerceIn(0, 1)

    fun set(page: Int) {
        // Clamping here too means set(5) stores 1 and set(-2) stores 0.
        prefs.edit().putInt(KEY_PAGE, page.coerceIn(0, 1)).apply()
    }

    companion object {
        private const val PREFS_NAME = "terminal_pager"
        private const val KEY_PAGE = "page"
    }
}
