package com.fendato.shellpilot.ui.ping

import com.fendato.shellpilot.util.SpLog
import java.io.IOException
import java.net.Inet6Address
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Ping tool backed by the system `/system/bin/ping` binary.
 */
object PingUtil {

    private const val TAG = "PingUtil"
    private const val PING_BIN = "/system/bin/ping"
    private const val PING6_BIN = "/system/bin/ping6"
    private const val COUNT = 4
    private const val PER_PACKET_TIMEOUT_SEC = 2L
    // Hard ceiling for the whole ping process.
    private const val TOTAL_TIMEOUT_SEC = 30L

    // Machine-readable error keys.
    const val ERR_INVALID_HOST = "invalid_host"
    const val ERR_CANNOT_RESOLVE = "cannot_resolve"
    const val ERR_TIMEOUT = "timeout"
    const val ERR_FAILED = "ping_failed"
    const val ERR_FAILED_DETAIL_PREFIX = "ping_failed_detail:"
    const val ERR_UNAVAILABLE = "ping_unavailable"
    const val ERR_NETWORK_UNREACHABLE = "network_unreachable"
    const val ERR_IPV6_UNSUPPORTED = "ipv6_unsupported"

    /**
     * Internal sentinels; ping() maps both to public keys before returning.
     */
    private const val USAGE_ERROR = "__usage_error__"
    private const val BIN_MISSING = "__ping_binary_missing__"

    // ping summary line, e.g.
    // "4 packets transmitted, 4 received, 0% packet loss, time 3005ms", with counts such as
    // "+4 errors" or "+1 duplicates" skipped between received and loss
    private val transmittedRe =
        Regex("""(\d+) packets transmitted, (\d+) received,(?: \+\d+ \w+,)* (\d+)% packet loss""")
    // "rtt min/avg/max/mdev = ..." ("/mdev" is optional)
    private val rttRe = Regex("""(?:rtt|round-trip) min/avg/max(?:/mdev)? = ([\d.]+)/([\d.]+)/([\d.]+)""")
    // per-reply "... time=14.6 ms" / "time=14.6ms"
    private val replyTimeRe = Regex("""time=([\d.]+) ?ms""")
    // header line, e.g. 'PING 1.2.3.4 (1.2.3.4) 56(84) bytes of data.'
    private val pingHeaderRe = Regex("""^PING \S+ \(([^)]+)\)""", RegexOption.MULTILINE)

    // Malformed hosts are rejected before any exec; the host is passed as a separate
    // argument, never through a shell.
    fun cleanHost(raw: String): String? {
        // Brackets are removed so an IPv6 literal such as "[::1]" becomes "::1" before it is
        // resolved and passed to ping.
        val host = raw.trim().removeSurrounding("[", "]").trim()
        if (host.isEmpty()) return null
        // Reject anything that could be interpreted as an option or is not a single token.
        if (host.startsWith("-")) return null
        // A single token with no whitespace or control characters is required, so "a b" or a host
        // containing a newline yields null.
        if (host.any { it.isWhitespace() || it.code < 0x20 || it.code == 0x7F }) return null
        return host
    }

    suspend fun ping(rawHost: String, count: Int = COUNT): PingResult = withContext(Dispatchers.IO) {
        val host = cleanHost(rawHost)
            ?: return@withContext PingResult(
                host = rawHost.trim(),
                error = ERR_INVALID_HOST,
            )

        val resolved = try {
            InetAddress.getByName(host)
        } catch (e: UnknownHostException) {
            return@withContext PingResult(host, error = ERR_CANNOT_RESOLVE)
        }

        // Decide the family from the resolved address so IPv6-literal hosts get -6 first.
        val wantV6 = resolved is Inet6Address
        // The first attempt always uses the main ping binary and picks -6 only for IPv6 addresses.
        var result = runPing(PING_BIN, host, wantV6, count)

        // One fallback on a family/address error: retry the other family once.
        if (result.error == FAMILY_ERROR) {
            val fallbackV6 = !wantV6
            val retried = runPing(PING_BIN, host, fallbackV6, count)
            // If the other family also fails on family, the first result is kept.
            if (retried.error != FAMILY_ERROR) result = retried
        }

        // Ping without -6 support: fall back to the system ping6 binary.
        if (result.error == USAGE_ERROR && wantV6) {
            // ping6 is IPv6-only, so it is run without -6.
            val v6 = runPing(PING6_BIN, host, false, count)
            result = if (v6.error == USAGE_ERROR || v6.error == BIN_MISSING) {
                PingResult(host, error = ERR_IPV6_UNSUPPORTED)
            } else {
                v6
            }
        }

        // Other usage errors are internal; don't expose raw output.
        if (result.error == USAGE_ERROR) {
            result = result.copy(error = ERR_FAILED)
        } else if (result.error == BIN_MISSING) {
            result = result.copy(error = ERR_UNAVAILABLE)
        }
        result
    }

    /** Runs one ping invocation; process-launch failures map to error keys. */
    private fun runPing(bin: String, host: String, forceIpv6: Boolean, count: Int): PingResult {
        val cmd = buildList {
            add(bin)
            if (forceIpv6) add("-6")
            // With -c 4 and -W 2, a normal run stays well under the 30 s overall limit.
            add("-c"); add(count.toString())
            add("-W"); add(PER_PACKET_TIMEOUT_SEC.toString())
            add(host)
        }
        val process = try {
            // stderr is merged into the output so parse() can see messages like "unknown host".
            ProcessBuilder(cmd).redirectErrorStream(true).start()
        } catch (e: IOException) {
            // The binary is missing or not executable.
            SpLog.w(TAG, "ping binary not available: $bin: ${e.message}")
            return PingResult(host, error = BIN_MISSING)
        }
        try {
            val finished = process.waitFor(TOTAL_TIMEOUT_SEC, TimeUnit.SECONDS)
            if (!finished) {
                process.destroyForcibly()
                SpLog.w(TAG, "ping $host timed out")
                return PingResult(host, error = ERR_TIMEOUT)
            }
            val output = try {
                process.inputStream.bufferedReader().readText()
            } catch (e: IOException) {
                SpLog.w(TAG, "failed reading ping output: ${e.message}")
                return PingResult(host, error = ERR_FAILED)
            }
            return parse(host, output)
        } finally {
            // This also kills the process when reading or parsing throws.
            if (process.isAlive) process.destroyForcibly()
        }
    }

    /** Maps raw ping output onto a [PingResult] (or an error key). */
    internal fun parse(host: String, output: String): PingResult {
        // Locale.ROOT keeps lowercasing independent of the device locale, so the text matches
        // below still work.
        val lower = output.lowercase(Locale.ROOT)
        // Unresolvable host (should normally be caught by InetAddress above, but cover other spellings).
        if (lower.contains("unknown host") || lower.contains("name or service not known") ||
            lower.contains("cannot resolve")
        ) {
            // Error text is checked before the summary line, and resolve failures are checked
            // before family errors.
            return PingResult(host, error = ERR_CANNOT_RESOLVE)
        }
        // Address family mismatch; the caller retries with the other family.
        if (lower.contains("bad address") || lower.contains("address family")) {
            return PingResult(host, error = FAMILY_ERROR)
        }
        if (lower.contains("usage:") || lower.contains("[-w deadline]")) {
            return PingResult(host, error = USAGE_ERROR)
        }
        if (lower.contains("network is unreachable")) {
            return PingResult(host, error = ERR_NETWORK_UNREACHABLE)
        }

        // Without a summary line, the last non-empty line (up to 80 chars) becomes the error
        // detail, for example "ping_failed_detail:connect: Permission denied".
        val txMatch = transmittedRe.find(output)
            ?: run {
                // Keep the last non-empty line, cut to 80 chars, as the detail.
                val detail = output.lineSequence().map { it.trim() }
                    .filter { it.isNotEmpty() }.lastOrNull()?.take(80)
                SpLog.w(TAG, "unparsed ping output for $host: $detail")
                return PingResult(
                    host,
                    error = if (detail.isNullOrEmpty()) ERR_FAILED else ERR_FAILED_DETAIL_PREFIX + detail,
                )
            }

        val (tx, rx, loss) = txMatch.destructured
        val replies = replyTimeRe.findAll(output)
            .mapNotNull { it.groupValues[1].toDoubleOrNull() }
            .toList()

        // The rtt summary is preferred. Otherwise the per-reply times are used, so replies [10.0,
        // 20.0] give min 10, avg 15, max 20. takeIf avoids a NaN average when there are no
        // replies.
        val rttMatch = rttRe.find(output)?.destructured
        return PingResult(
            host = host,
            transmitted = tx.toInt(),
            received = rx.toInt(),
            lossPercent = loss.toInt(),
            minMs = rttMatch?.component1()?.toDoubleOrNull() ?: replies.minOrNull(),
            avgMs = rttMatch?.component2()?.toDoubleOrNull() ?: replies.takeIf { it.isNotEmpty() }?.average(),
            maxMs = rttMatch?.component3()?.toDoubleOrNull() ?: replies.maxOrNull(),
            replyTimesMs = replies,
            resolvedIp = pingHeaderRe.find(output)?.groupValues?.getOrNull(1),
        )
    }

    const val FAMILY_ERROR = "address_family_error"
}
