/*
 * Adds no behaviour; it only passes the connection and parameters to DirectTCPIPChannel.
 */
package com.fendato.shellpilot.ssh

import net.schmizz.sshj.connection.Connection
import net.schmizz.sshj.connection.channel.direct.DirectTCPIPChannel
import net.schmizz.sshj.connection.channel.direct.Parameters

internal class SocksDirectChannel(
    conn: Connection,
    params: Parameters,
) : DirectTCPIPChannel(conn, params)
