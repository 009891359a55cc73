/*
 * Tests ping, the services list and its log view with AI analysis, the terminal's AI key prompt
 * and the VPS page, on a fixed Robolectric screen size. Each test starts what it needs on loopback
 * first: the in-process SSH server, or the chat or CloudCone servers from stubs. It stores the
 * matching keys in AiKeyStore or CloudConeStore, then launches and drives the UI by resource
 * strings. see sends snapshot apply notifications on every poll. click scrolls to its target and
 * taps the last matching clickable node, and type fills editable fields by their index.
 */
package com.fendato.shellpilot

import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.fendato.shellpilot.ai.AiKeyStore
import com.fendato.shellpilot.ai.AiProvider
import com.fendato.shellpilot.cloudcone.CloudConeStore
import com.fendato.shellpilot.data.ServiceListStore
import com.fendato.shellpilot.ui.ping.PingUtil
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.ChatApiStandIn
import stubs.CloudConeStandIn
import stubs.FakeAndroidKeyStore

/** Ping, services and their log, the AI assistant and the VPS page against the stand-ins in stubs/ (all on 127.0.0.1). */
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class OutsideTest : AppTest() {
    /**
     * Formats a string resource through the application context, so expected texts match the app's
     * locale.
     */
    private fun s(id: Int, vararg a: Any) = app.getString(id, *a)
    private fun nodes(text: String, sub: Boolean = false): SemanticsNodeInteractionCollection =
        compose.onAllNodes(hasText(text, substring = sub), useUnmergedTree = true)
    // Effects resume on IO threads under the test recomposer; sending apply notifications lets their state writes show.
    private fun see(text: String, sub: Boolean = false, ms: Long = 15_000) =
        waitFor(ms) { Snapshot.sendApplyNotifications(); nodes(text, sub).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Waits for the text, then taps the last clickable node carrying it, scrolling there first.
     * Scroll errors are ignored for nodes outside any scrollable container.
     */
    private fun click(text: String) {
        see(text)
        compose.onAllNodes(hasText(text) and hasClickAction()).onLast().apply { runCatching { performScrollTo() } }.performClick()
    }
    /**
     * Replaces the text of the [i]-th node matching [field], counted in tree order, so index 0 is
     * the first editable field on screen.
     */
    private fun type(i: Int, text: String, field: SemanticsMatcher = hasSetTextAction()) =
        compose.onAllNodes(field)[i].performTextReplacement(text)
    /**
     * Starts a ChatApiStandIn that is closed at test end, and saves [key] as the Zhipu key only
     * when it is not null.
     */
    private fun chat(key: String?) = closeLater(ChatApiStandIn()).redirect().also {
        if (key != null) runBlocking { AiKeyStore(app).save(AiProvider.Zhipu, key) }
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE) @Test fun pingLocalhostAndInvalidHost() {
        launch(); click(s(R.string.home_entry_ping))
        // The loopback target is typed into the first field; a reachable host also shows an
        // average and 0 loss.
        type(0, "127.0.0.1"); click(s(R.string.ping_run))
        see(s(R.string.ping_reachable), ms = 30_000); see(s(R.string.ping_average)); see(s(R.string.ping_loss_value, 0))
        shot("ping")
        // A host name containing a space is rejected before any ping runs.
        type(0, "bad host"); click(s(R.string.ping_run))
        see(s(R.string.ping_error_invalid_host))
        // Output where all 4 packets were lost, with +4 errors, still parses as a result: no
        // error, 4 transmitted, 0 received and 100 percent loss.
        val lost = PingUtil.parse("10.0.0.9", "From 10.0.0.2 icmp_seq=1 Destination Host Unreachable\n\n" +
            "--- 10.0.0.9 ping statistics ---\n4 packets transmitted, 0 received, +4 errors, 100% packet loss, time 3060ms\n")
        assertEquals(listOf(null, 4, 0, 100), listOf(lost.error, lost.transmitted, lost.received, lost.lossPercent))
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE) @Test fun servicesListRestartAddAndNoCredentials() {
        // Two server rows point at the same SSH server; "bare" has no password, so its services
        // cannot be listed.
        val srv = sshServer(); addServer(srv); addServer(srv, name = "bare", password = null)
        launch(); click(s(R.string.home_entry_services))
        see(s(R.string.services_no_credentials)) // "bare" comes first in the list
        // Selecting box lists its units: one failed (with sshd also shown), and three active units
        // counted below.
        click("box"); see(s(R.string.services_status_failed)); see("sshd")
        assertEquals(3, nodes(s(R.string.services_status_active)).fetchSemanticsNodes().size)
        shot("services")
        // hysteria-server is the seeded failed unit: its row offers Start, Restart (third Restart button).
        compose.onAllNodes(hasText(s(R.string.services_action_restart)) and hasClickAction())[2].performClick()
        // click taps the last matching Restart, which goes past the row buttons to the one drawn
        // after them.
        click(s(R.string.services_action_restart))
        waitFor { nodes(s(R.string.services_status_failed)).fetchSemanticsNodes().isEmpty() }
        // The server-side unit file shows the restart reached the host.
        assertEquals("active running", File("${srv.dir}/units/hysteria-server").readText().trim())
        // A unit name containing a semicolon is refused.
        type(0, "bad;name"); click(s(R.string.services_add))
        see(s(R.string.services_error_invalid_name))
    }

    @Test fun servicesFailedStartShowsErrorAndEmptyListHint() {
        val srv = sshServer(); val sv = addServer(srv); val empty = addServer(srv, name = "empty")
        // Creates a unit file for ghost and pins box's unit list to only ghost. The server "empty"
        // gets an empty list.
        File("${srv.dir}/units").mkdirs(); val ghost = File("${srv.dir}/units/ghost").apply { writeText("inactive dead") }
        ServiceListStore(app).run { setUnits(sv.id, listOf("ghost")); setUnits(empty.id, emptyList()) }
        launch(); click(s(R.string.home_entry_services)); click("box")
        see(s(R.string.services_action_start))
        ghost.delete() // the unit is gone by the time it is started: systemctl exits 5
        // Start is tapped twice: first on the row, then on the last matching Start that follows.
        click(s(R.string.services_action_start)); click(s(R.string.services_action_start))
        // The failure message carries the action, the unit, the exit code 5 and the command's
        // error text.
        see(s(R.string.services_action_failed, "start", "ghost", 5, "Failed to start ghost.service: Unit ghost.service not found."))
        click(s(R.string.common_ok)); click("empty")
        see(s(R.string.services_empty_list))
    }

    @Test fun serviceLogJournalFileAndAiAnalysis() {
        val srv = sshServer(); addServer(srv); val ai = chat(ChatApiStandIn.KEY)
        // Writes 300 numbered lines so the file view's tail can be checked.
        File("${srv.dir}/app.log").writeText((1..300).joinToString("\n") { "line $it" })
        launch(); click(s(R.string.home_entry_services)); click("hysteria-server")
        see("ech.pem: permission denied", sub = true)
        click(s(R.string.services_log_analyze))
        see("发现报错「", sub = true)
        // Analysis sent exactly one request to the chat server.
        assertEquals(1, ai.requests.size)
        click(s(R.string.common_ok))
        // The second editable field takes the log file path.
        type(1, "${srv.dir}/app.log"); click(s(R.string.services_log_view_button))
        see("line 300", sub = true)
        assertEquals(0, nodes("line 100\n", sub = true).fetchSemanticsNodes().size)
        runBlocking { AiKeyStore(app).save(AiProvider.Zhipu, "sk-wrong") } // the stand-in answers 401
        click(s(R.string.services_log_analyze)); see(s(R.string.ai_invalid_key))
    }

    @Test fun assistantWithoutKeyLeadsToSettings() {
        addServer(sshServer()); launch()
        // As in TerminalTest: the key store's lock holds the dialog's key read until its first composition is applied.
        click("box"); see(s(R.string.terminal_key_ai))
        // The lock on FakeAndroidKeyStore.keys is held across the tap and waitForIdle.
        synchronized(FakeAndroidKeyStore.keys) { click(s(R.string.terminal_key_ai)); compose.waitForIdle() }
        // The no-key message names the Zhipu provider's key label, and its action leads to the AI
        // section of settings.
        see(s(R.string.terminal_ai_no_key, AiProvider.Zhipu.keyLabel))
        click(s(R.string.terminal_ai_open_settings)); see(s(R.string.settings_section_ai))
    }

    /**
     * Starts a CloudConeStandIn serving the given instance ids and saves its API key and hash in
     * CloudConeStore.
     */
    private fun cloud(vararg ids: String) = closeLater(CloudConeStandIn(ids = ids.toList())).redirect().also {
        runBlocking { CloudConeStore(app).run { saveApiKey(CloudConeStandIn.KEY); saveApiHash(CloudConeStandIn.HASH) } }
    }

    @Test fun vpsNotConfigured() {
        launch(); click("VPS")
        // With no key saved, the VPS page shows the not-configured title.
        see(s(R.string.cloudcone_not_configured_title))
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE) @Test fun vpsInfoAndReboot() {
        val cc = cloud("101")
        launch(); click("VPS")
        see("vps0.example.test"); see(s(R.string.cloudcone_status_active))
        shot("vps")
        click(s(R.string.cloudcone_reboot)); click(s(R.string.dialog_confirm))
        see(s(R.string.cloudcone_reboot_sent))
        // Exactly one reboot reached the server, for instance 101.
        assertEquals(listOf("101"), cc.reboots)
    }

    @Test fun vpsTwoInstancesDiscoverExplains() {
        cloud("101", "102")
        launch(); click("VPS"); click(s(R.string.cloudcone_discover))
        // Discovery with two instances refuses to choose and reports the count, 2.
        see(s(R.string.cloudcone_error_multiple_instances, 2))
    }
}
