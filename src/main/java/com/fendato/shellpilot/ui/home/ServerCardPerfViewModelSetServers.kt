package com.fendato.shellpilot.ui.home

import com.fendato.shellpilot.data.Server

internal suspend fun ServerCardPerfViewModel.setServers(servers: List<Server>) {
    val ids = servers.asSequence().map { it.id }.toSet()
    // Remove stale workers.
    workers.keys.filter { it !in ids }.forEach { removeWorker(it) }
    // Add new ones (only for eligible servers).
    for (s in servers) {
        // Servers that already have a worker keep it, even if their Server data changed.
        if (s.id !in workers && eligible(s)) {
            workers[s.id] = ServerCardPerfViewModel.Worker(s)
        }
    }
    if (visible) startAll()
}
