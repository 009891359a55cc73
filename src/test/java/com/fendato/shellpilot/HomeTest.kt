package com.fendato.shellpilot

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import com.fendato.shellpilot.ui.perf.parseCpu
import com.fendato.shellpilot.ui.perf.parseDisk
import com.fendato.shellpilot.ui.perf.parseLoadUptime
import com.fendato.shellpilot.ui.perf.parseMem
import com.fendato.shellpilot.ui.perf.parseNet
import com.fendato.shellpilot.ui.perf.parseNetIfaces
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Home against the in-process SSH server (live card, quick command sheet) and the /proc parsers behind its figures. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class HomeTest : AppTest() {
    private fun s(id: Int, vararg a: Any) = app.getString(id, *a)
    private fun matching(re: String) = SemanticsMatcher("text ~ $re") { n ->
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { Regex(re).matches(it.text) }
    }
    private fun count(m: SemanticsMatcher) = compose.onAllNodes(m, useUnmergedTree = true).fetchSemanticsNodes().size
    private fun see(m: SemanticsMatcher, n: Int = 1) = waitFor(40_000) { count(m) >= n }

    /** The saved server's card goes online with a latency, then CPU (after two samples), memory and disk figures. */
    @Test fun cardShowsOnlineLatencyAndFigures() {
        val srv = sshServer(); addServer(srv)
        launch()
        see(hasText("box")); see(hasText("tester@127.0.0.1:${srv.port}"))
        see(hasText(s(R.string.home_summary_online, 1)))
        see(matching("\\d+ ms"))
        for (label in listOf("CPU", s(R.string.home_gauge_memory), s(R.string.home_gauge_disk))) see(hasText(label))
        // CPU reads "--" until the second sample: three percentages mean CPU, memory and disk all have figures.
        see(matching("\\d{1,3}%"), 3)
        assertEquals(0, count(hasText(s(R.string.home_offline))))
        shot("home")
    }

    /** A quick command chip runs on the server (QuickRunViewModel.run to Done) and the sheet shows its output. */
    @Test fun quickCommandOutputInSheet() {
        val srv = sshServer(); addServer(srv)
        launch()
        see(hasText(s(R.string.home_quick_check_disk)))
        compose.onAllNodes(hasText(s(R.string.home_quick_check_disk)) and hasClickAction()).onFirst().performClick()
        see(matching(s(R.string.home_run_done_took, 0).replace("0", "\\d+")))
        see(hasText("Filesystem", substring = true))
    }

    @Test fun procParsers() {
        // CPU: busy = 1 - idle(+iowait) over the total between two samples; no progress or a reset gives -1.
        val a = "cpu  100 0 100 800 0 0 0 0 0 0\ncpu0 1 2 3 4"
        val b = "cpu  200 0 200 1400 200 0 0 0 0 0"
        assertEquals(0.2f to s(R.string.home_perf_cpu_sample, "2.0"), parseCpu(a, b, 2.0, app))
        assertEquals(-1f, parseCpu(b, b, 2.0, app).first)
        assertEquals(-1f, parseCpu(b, a, 2.0, app).first)
        // Memory: MemAvailable when given, else MemFree + Buffers + Cached.
        val mem = "MemTotal: 1000 kB\nMemFree: 200 kB\nBuffers: 100 kB\nCached: 200 kB\n"
        assertEquals(Triple(0.5f, "50%", s(R.string.home_perf_used_total, "500 KB", "1000 KB")), parseMem(mem, app))
        assertEquals("25%", parseMem(mem + "MemAvailable: 750 kB", app).second)
        // Disk: the df -B1 data line, also when a long device name wraps it onto the next line.
        val disk = Triple(0.25f, "25%", s(R.string.home_perf_used_total_mount, "238 MB", "954 MB", "/"))
        assertEquals(disk, parseDisk("/dev/sda1 1000000000 250000000 750000000 25% /", app))
        assertEquals(disk, parseDisk("/dev/mapper/a-very-long-name\n 1000000000 250000000 750000000 25% /", app))
        // Network: rates between two samples without lo; a counter going back gives 0, never a negative rate.
        fun dev(rx: Long, tx: Long) = "Inter-|   Receive |  Transmit\n face |bytes packets|bytes packets\n" +
            "    lo: 9000 0 0 0 0 0 0 0 9000 0 0 0 0 0 0 0\n  eth0: $rx 5 0 0 0 0 0 0 $tx 5 0 0 0 0 0 0\n"
        val up = parseNet(dev(1000, 2000), dev(3000, 6000), 2.0, app)
        assertEquals(1000L to 2000L, up.downBps to up.upBps)
        val iface = parseNetIfaces(dev(1000, 2000), dev(3000, 6000), 2.0).single()
        assertEquals(listOf("eth0", 1000L, 2000L, true), listOf(iface.name, iface.downBps, iface.upBps, iface.hasRates))
        val reset = parseNet(dev(3000, 6000), dev(100, 100), 2.0, app)
        assertEquals(0L to 0L, reset.downBps to reset.upBps)
        assertEquals(false, parseNetIfaces(dev(3000, 6000), dev(100, 100), 2.0).single().hasRates)
        // Load and uptime: days + hours, hours + minutes, minutes; missing gives "--".
        assertEquals("0.50 0.40 0.30" to "1d 2h", parseLoadUptime("0.50 0.40 0.30 1/123 456\n93784.5 1000.0", app))
        assertEquals("2h 3m", parseLoadUptime("7384.0 100.0", app).second)
        assertEquals("5m", parseLoadUptime("300.9 100.0", app).second)
        assertEquals("--" to "--", parseLoadUptime(null, app))
    }
}
