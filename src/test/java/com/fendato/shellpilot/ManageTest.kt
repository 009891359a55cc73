/*
 * Tests the connection-management screens by driving the launched activity with Compose test
 * rules, then checking both what is shown and what the database holds. Servers are seeded through
 * db.serverDao or addServer before or during a test. Every UI step is followed by a waitFor-based
 * helper, since saves, deletes and session work finish asynchronously. tapMenu only taps once
 * nothing else covers the menu button. The forwarding test runs an echo server on loopback and
 * connects a real SshConnectionManager session to the in-process SSH server. It registers that
 * session with app.addTab so a rule can start, then sends a line through the forwarded port and
 * expects it back.
 */
package com.fendato.shellpilot

import android.content.ClipboardManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.fendato.shellpilot.data.Server
import com.fendato.shellpilot.ssh.SshConnectionManager
import com.fendato.shellpilot.ssh.KnownHostsStore
import com.fendato.shellpilot.ssh.SshKeyUtils
import com.fendato.shellpilot.terminal.TerminalBridge
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/** Manage connections through MainActivity: the server menu, identities, and forwarding rules switched on a live session. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ManageTest : AppTest() {
    /**
     * Formats a string resource through the application context, so expected texts follow whatever
     * locale the app currently uses.
     */
    private fun s(id: Int, vararg a: Any) = app.getString(id, *a)
    /**
     * Polls until at least one node carries the text; with sub set, a substring match is enough.
     */
    private fun see(text: String, sub: Boolean = false) =
        waitFor { compose.onAllNodes(hasText(text, substring = sub)).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Uses the unmerged tree, so tags on children inside merged clickable rows stay reachable.
     */
    private fun tag(t: String) = compose.onNodeWithTag(t, useUnmergedTree = true)
    /** Taps the menu button [t] once it shows and no snackbar or other control (the add button) lies over its centre. */
    private fun tapMenu(t: String) {
        // The condition needs the menu node exactly once, because singleOrNull gives null for zero
        // or several matches.
        waitFor {
            val menu = compose.onAllNodes(hasTestTag(t), useUnmergedTree = true).fetchSemanticsNodes().singleOrNull()
            // Collects the ids of the menu and all its parents, so the clickable card the menu
            // sits in does not count as covering it. When menu is null the sequence is empty.
            val ancestors = generateSequence(menu) { it.parent }.map { it.id }.toSet()
            // Any other clickable node, or any node offering Dismiss (as a snackbar does), whose
            // bounds contain the menu's centre blocks the tap until it moves away.
            menu != null && compose.onAllNodes(hasClickAction() or SemanticsMatcher.keyIsDefined(SemanticsActions.Dismiss), useUnmergedTree = true)
                .fetchSemanticsNodes().none { it.id !in ancestors && it.boundsInRoot.contains(menu.boundsInRoot.center) }
        }
        tag(t).performClick()
    }
    /**
     * Inserts a server row and returns it with the id from upsert, so tests can build tags such as
     * server_menu_<id>.
     */
    private fun box(): Server = runBlocking {
        val s = Server(name = "box", host = "127.0.0.1", port = 2222, username = "tester")
        s.copy(id = db.serverDao().upsert(s))
    }
    /**
     * Launches, opens the manage-connections screen by its content description, and optionally
     * switches tabs. [tab] is the string resource of the tab's label; null stays on the first tab.
     */
    private fun openManage(tab: Int? = null) {
        launch()
        compose.onNodeWithContentDescription(s(R.string.home_manage_connections_cd)).performClick()
        tab?.let { compose.onNodeWithText(s(it)).performClick() }
        compose.waitForIdle()
    }

    /** Copy address puts user@host:port on the clipboard; delete (after confirm) removes the server. */
    @Test fun serverMenuCopiesAddressAndDeletes() {
        val srv = box()
        openManage()
        see("box")
        shot("manage_connections")
        // The menu is opened again before delete, because choosing copy closes it.
        tapMenu("server_menu_${srv.id}")
        tag("menu_copy_address").performClick()
        // Waiting for the confirmation first ensures the clipboard has been written before it is
        // read.
        see(s(R.string.home_address_copied))
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertEquals("tester@127.0.0.1:2222", clip)
        tapMenu("server_menu_${srv.id}")
        tag("menu_delete").performClick()
        tag("confirm_delete").performClick()
        // Both the table and the list are awaited, because the delete is applied after
        // confirm_delete returns.
        waitFor { runBlocking { db.serverDao().getAll().isEmpty() } }
        waitFor { compose.onAllNodes(hasText("box")).fetchSemanticsNodes().isEmpty() }
    }

    /** A pasted key and a generated one each add a row; deleting an identity a server uses shows the refusal. */
    @Test fun identitiesImportGenerateAndRefuseDeleteInUse() {
        openManage(R.string.home_tab_identities)
        tag("add_identity").performClick()
        // The pasted text is a freshly generated Ed25519 key in PEM form, so the import path sees
        // a valid key.
        tag("identity_pem").performTextInput(SshKeyUtils.generateEd25519().pem)
        tag("identity_name").performTextInput("pasted")
        tag("identity_confirm").performClick()
        see("pasted")
        // The dialog closes once importIdentity returns, a moment after the row shows.
        waitFor { compose.onAllNodes(hasTestTag("identity_confirm")).fetchSemanticsNodes().isEmpty() }
        tag("add_identity").performClick()
        tag("mode_generate").performClick()
        tag("identity_name").performTextInput("fresh")
        tag("identity_confirm").performClick()
        // The generate flow shows a result dialog that must be closed with Done before the new row
        // is checked.
        see(s(R.string.home_key_generated))
        compose.onNodeWithText(s(R.string.common_done)).performClick()
        see("fresh")
        shot("manage_identities")
        val pasted = runBlocking { db.identityDao().getAll() }.single { it.name == "pasted" }
        // Links a server to the pasted identity while the screen is open, which makes deleting
        // that identity a refusal.
        runBlocking { db.serverDao().upsert(Server(name = "box", host = "127.0.0.1", username = "tester", identityId = pasted.id)) }
        tapMenu("identity_menu_${pasted.id}")
        tag("identity_delete").performClick()
        tag("confirm_delete").performClick()
        // The expected text nests the in-use reason, naming server "box", inside the delete-failed
        // format.
        see(s(R.string.home_identity_delete_failed, s(R.string.home_identity_in_use, "box")))
        // The refusal leaves both identities in place.
        assertEquals(2, runBlocking { db.identityDao().getAll() }.size)
    }

    /** The Forwarding entry opens tab 1; a new local rule asks to connect first, then carries bytes while on a session, and stops. */
    @Test fun localRuleNeedsSessionThenForwardsUntilSwitchedOff() {
        // sshServer starts the in-process SSH server; addServer saves a matching server row, which
        // the screen names "box".
        val srv = sshServer(); val server = addServer(srv)
        // Port 0 lets the system choose a free port. closeLater closes the socket at the end, so
        // accept throws, runCatching yields null and the loop breaks.
        val echo = closeLater(ServerSocket(0))
        thread(isDaemon = true) {
            while (true) {
                val c = runCatching { echo.accept() }.getOrNull() ?: break
                // Each client gets its own thread that writes back everything it reads until the
                // peer closes.
                thread(isDaemon = true) { c.use { it.getInputStream().copyTo(it.getOutputStream()) } }
            }
        }
        // Opens and closes a socket to get a port number for the rule to listen on.
        val listen = ServerSocket(0).use { it.localPort }
        launch()
        // onFirst, because the Forwarding label can match more than one node.
        compose.onAllNodes(hasText(s(R.string.home_entry_forwarding))).onFirst().performClick()
        tag("add_rule").performClick()
        tag("rule_listen_port").performTextInput("$listen")
        tag("rule_target_host").performTextInput("127.0.0.1")
        tag("rule_target_port").performTextInput("${echo.localPort}")
        tag("rule_save").performClick()
        // The rule is saved asynchronously; single below also asserts that exactly one rule exists
        // for this server.
        waitFor { runBlocking { db.forwardRuleDao().getByServer(server.id) }.isNotEmpty() }
        val rule = runBlocking { db.forwardRuleDao().getByServer(server.id) }.single()
        // The default rule name includes the listen port.
        see(s(R.string.home_forward_default_name_local, listen))
        // With no live session for the server, switching the rule on only yields the connect-first
        // message and a Connect action.
        tag("rule_switch_${rule.id}").performClick()
        see(s(R.string.home_rule_connect_first, "box"))
        see(s(R.string.common_connect))

        // Builds a session outside the UI: connect with the test password, open a shell and start
        // its terminal bridge. addTab registers it so the app sees a live session for this server.
        val m = SshConnectionManager(app.cacheDir)
        runBlocking { m.connect(server, TestSshServer.PASSWORD, null, null, KnownHostsStore(app), null).getOrThrow() }
        val shell = runBlocking { m.openShell().getOrThrow() }
        app.addTab(ActiveSshSession(m, shell, TerminalBridge(shell).also { it.start() }, server))
        tag("rule_switch_${rule.id}").performClick()
        see(s(R.string.home_rule_started))
        see(s(R.string.home_forward_running))
        shot("manage_forwarding")
        // One line written to the listen port must travel through the SSH forward to the echo
        // server and come back unchanged. The 10-second timeout turns a stalled forward into a
        // failure instead of a hang.
        Socket("127.0.0.1", listen).use {
            it.soTimeout = 10_000
            it.getOutputStream().apply { write("ping\n".toByteArray()); flush() }
            assertEquals("ping", it.getInputStream().bufferedReader().readLine())
        }
        tag("rule_switch_${rule.id}").performClick()
        see(s(R.string.home_rule_stopped))
        // Once the rule is switched off nothing listens on the port, so opening a socket must
        // fail.
        assertTrue(runCatching { Socket("127.0.0.1", listen).close() }.isFailure)
    }
}
