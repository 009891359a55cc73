package com.fendato.shellpilot.ui.home

import android.os.SystemClock
import java.net.InetSocketAddress
import java.net.Socket

// Returns the TCP connect time in milliseconds, or null if the connection fails.
internal fun measureTcpLatency(host: String, port: Int): Long? {
    // Monotonic clock, unaffected by wall-clock changes.
    val t0 = SystemClock.elapsedRealtime()
    return try {
        // Connects taking over 3000 ms time out and return null.
        Socket().use { s ->
            s.connect(InetSocketAddress(host, port), 3000)
        }
        SystemClock.elapsedRealtime() - t0
    } catch (_: Exception) {
        null
    }
}
