package com.fendato.shellpilot.ssh

/** 首次连接：known_hosts 中没有该主机，需用户确认 [fingerprint] 后再连。 */
class UnknownHostKeyException(val host: String, val port: Int, val fingerprint: String) :
    Exception("Unknown host key for $host:$port ($fingerprint)")

/** 主机密钥与已信任的不一致：可能是重装系统，也可能是中间人攻击。 */
class HostKeyChangedException(
    val host: String,
    val port: Int,
    val oldFingerprint: String,
    val newFingerprint: String,
) : Exception("Host key of $host:$port changed: $oldFingerprint -> $newFingerprint")
