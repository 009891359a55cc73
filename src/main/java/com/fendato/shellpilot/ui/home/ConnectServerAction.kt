package com.fendato.shellpilot.ui.home

import com.fendato.shellpilot.data.Server

// Click action of a server card: connects to that server.
internal fun connectServerAction(onConnectServer: (Server) -> Unit, server: Server): () -> Unit =
    { onConnectServer(server) }
