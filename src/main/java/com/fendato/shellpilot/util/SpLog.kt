/*
 * Forwards each call to android.util.Log at the same level with the tag prefixed by "SP/"; w and e
 * pass an optional throwable through.
 */
package com.fendato.shellpilot.util

import android.util.Log

/**
 * 应用统一日志入口：所有 tag 加 "SP/" 前缀，便于 logcat 过滤。
 */
object SpLog {
    private fun prefixed(tag: String) = "SP/$tag"

    fun d(tag: String, msg: String) { Log.d(prefixed(tag), msg) }
    fun i(tag: String, msg: String) { Log.i(prefixed(tag), msg) }
    fun w(tag: String, msg: String, tr: Throwable? = null) { Log.w(prefixed(tag), msg, tr) }
    fun e(tag: String, msg: String, tr: Throwable? = null) { Log.e(prefixed(tag), msg, tr) }
}
