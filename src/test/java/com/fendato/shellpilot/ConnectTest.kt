package com.fendato.shellpilot

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.fendato.shellpilot.data.Identity
import com.fendato.shellpilot.data.Server
import com.fendato.shellpilot.data.Snippet
import com.fendato.shellpilot.ssh.KeyStore
import com.fendato.shellpilot.ssh.KnownHostsStore
import com.fendato.shellpilot.ssh.PasswordStore
import com.fendato.shellpilot.ssh.SshKeyUtils
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** The connect flow through MainActivity against the in-process SSH server: dialogs, host keys, failures, tabs, intent. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi") // density only: a size qualifier hangs typing into dialogs
class ConnectTest : AppTest() {
    private fun s(id: Int, vararg a: Any) = app.getString(id, *a)
    private fun has(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun descs(id: Int) = compose.onAllNodesWithContentDescription(s(id)).fetchSemanticsNodes().size
    private fun field(label: Int) = compose.onNode(hasSetTextAction() and hasText(s(label)))
    private fun click(id: Int) = compose.onNodeWithText(s(id)).performClick()
    private fun events() = runBlocking { db.eventLogDao().observeRecent().first() }.map { it.message }

    /** Scrolls the server list to the card [name] and taps it. */
    private fun tap(name: String) {
        waitFor { runCatching { compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(name)) }.isSuccess }
        compose.onNodeWithText(name).performClick()
    }

    /** Waits for [n] tabs, shown on the terminal route (one close button per tab in its strip). */
    private fun connected(n: Int = 1) = waitFor { app.tabs.value.size == n && descs(R.string.terminal_tab_close) == n }

    /** Opens a new tab to [name] through the terminal's "+" and the server picker. */
    private fun newTab(name: String) {
        compose.onNodeWithContentDescription(s(R.string.terminal_new_tab)).performClick()
        waitFor { has(s(R.string.main_new_tab)) }
        compose.onNodeWithText(name).performClick()
    }

    /** Closes the only tab: back on Home. */
    private fun closeOnlyTab() {
        compose.onNodeWithContentDescription(s(R.string.terminal_tab_close)).performClick()
        waitFor { app.tabs.value.isEmpty() && descs(R.string.home_add_server) > 0 }
    }

    /** A dialog draws in its own window: draws that window's root view into target/NAME.png. */
    private fun dialogShot(name: String) {
        compose.waitForIdle()
        val v = ShadowDialog.getLatestDialog().window!!.decorView
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        File("target/$name.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** The add dialog saves the server and its password, connects, shows the terminal, runs auto-run snippets, logs. */
    @Test fun addDialogSavesConnectsAndOpensTerminal() {
        val srv = sshServer()
        runBlocking { db.snippetDao().upsert(Snippet(title = "a", command = "echo AUTO_\$((40+2))", autoRunOnConnect = true)) }
        launch()
        compose.onNodeWithContentDescription(s(R.string.home_add_server)).performClick()
        waitFor { has(s(R.string.home_save_and_connect)) }
        field(R.string.home_server_address).performTextInput("127.0.0.1")
        field(R.string.home_server_port).performTextReplacement("${srv.port}")
        field(R.string.home_server_username).performTextReplacement(TestSshServer.USER)
        field(R.string.main_password_label).performTextInput(TestSshServer.PASSWORD)
        click(R.string.home_save_and_connect)
        connected()
        val saved = runBlocking { db.serverDao().getAll() }.single()
        assertEquals(listOf("127.0.0.1", srv.port, TestSshServer.USER), listOf(saved.name, saved.port, saved.username))
        assertEquals(TestSshServer.PASSWORD, PasswordStore(app).get(saved.id))
        assertEquals(saved.id, app.tabs.value.single().server.id)
        waitFor { app.tabs.value.single().bridge.recentLines().any { "AUTO_42" in it } }
        waitFor { s(R.string.main_event_connected) in events() }
        assertTrue(s(R.string.main_event_connecting, "127.0.0.1", srv.port) in events())
        shot("connect-terminal")
    }

    /** Unknown key: the prompt shows its fingerprint; Cancel stores nothing; Trust stores it and connects; next time no prompt. */
    @Test fun hostKeyAskedUntilTrustedThenNotAgain() {
        val srv = sshServer(trust = false)
        addServer(srv)
        launch()
        tap("box")
        waitFor { has(s(R.string.main_hostkey_trust)) }
        click(R.string.common_cancel)
        waitFor { !has(s(R.string.main_hostkey_trust)) }
        assertNull(KnownHostsStore(app).get("127.0.0.1", srv.port))
        assertTrue(app.tabs.value.isEmpty())
        tap("box")
        waitFor { has(s(R.string.main_hostkey_trust)) }
        assertTrue(has(s(R.string.main_hostkey_first_text, "127.0.0.1:${srv.port}")) && has(srv.fingerprint))
        dialogShot("connect-hostkey")
        click(R.string.main_hostkey_trust)
        connected()
        assertEquals(srv.fingerprint, KnownHostsStore(app).get("127.0.0.1", srv.port))
        closeOnlyTab()
        tap("box")
        connected() // a prompt would hold the connection
    }

    /** A wrong password: the failure dialog with headline, technical text and suggestion; OK closes it; logged. */
    @Test fun wrongPasswordShowsFailureDialog() {
        val srv = sshServer()
        addServer(srv, password = "nope")
        launch()
        tap("box")
        waitFor { has(s(R.string.main_conn_failed_title)) }
        for (t in listOf(s(R.string.main_err_auth_title), "UserAuthException", s(R.string.main_suggest) + ":\n" + s(R.string.main_err_auth_suggest))) {
            assertTrue(t, has(t))
        }
        click(R.string.common_ok)
        waitFor { !has(s(R.string.main_conn_failed_title)) }
        assertTrue(app.tabs.value.isEmpty())
        waitFor { s(R.string.main_event_connect_failed) in events() }
    }

    /** No saved password: the prompt connects; without "remember" it asks again next time, with it the password is saved. */
    @Test fun passwordPromptRemembersOnlyWhenAsked() {
        val srv = sshServer()
        val sv = addServer(srv, password = null)
        launch()
        for (remember in listOf(false, true)) {
            tap("box")
            waitFor { has(s(R.string.main_password_title)) }
            field(R.string.main_password_label).performTextInput(TestSshServer.PASSWORD)
            if (remember) click(R.string.main_password_remember)
            click(R.string.common_connect)
            connected()
            assertEquals(if (remember) TestSshServer.PASSWORD else null, PasswordStore(app).get(sv.id))
            closeOnlyTab()
        }
        tap("box")
        connected()
    }

    /** A key server connects through its identity's key; "+" opens a second tab; closing it returns to the first. */
    @Test fun identityKeyServerThenSecondTabAndClose() {
        val srv = sshServer()
        val key = SshKeyUtils.generateEd25519()
        srv.authorize(key.publicKeyLine)
        runBlocking {
            val iid = db.identityDao().insert(Identity(name = "k", type = "ed25519", fingerprint = key.fingerprint,
                publicKey = key.publicKeyLine, comment = "", createdAt = 0))
            KeyStore(app).saveIdentity(iid, key.pem, null)
            db.serverDao().upsert(Server(name = "keybox", host = "127.0.0.1", port = srv.port, username = TestSshServer.USER,
                authType = "key", identityId = iid))
        }
        addServer(srv, name = "pwbox")
        launch()
        tap("keybox")
        connected()
        val first = app.tabs.value.single()
        assertEquals("keybox", first.server.name)
        newTab("pwbox")
        connected(2)
        assertEquals("pwbox", app.tabs.value.first { it.id == app.activeTabId.value }.server.name)
        compose.onAllNodesWithContentDescription(s(R.string.terminal_tab_close)).onLast().performClick()
        connected(1)
        assertEquals(first.id, app.activeTabId.value)
        assertTrue(first.manager.isConnected)
    }

    /** A failed or host-key-cancelled new tab returns to the open one, logs no connection; a tap on a short chip switches. */
    @Test fun secondTabFailureOrCancelKeepsOpenTabAndChipTapSwitches() {
        val srv = sshServer()
        addServer(srv, name = "one"); addServer(srv, name = "two"); addServer(srv, name = "bad", password = "nope")
        addServer(sshServer(trust = false), name = "new")
        launch()
        tap("one")
        connected()
        val first = app.tabs.value.single()
        newTab("bad")
        waitFor { has(s(R.string.main_conn_failed_title)) }
        click(R.string.common_ok)
        waitFor { !has(s(R.string.main_conn_failed_title)) && descs(R.string.terminal_tab_close) == 1 }
        newTab("new")
        waitFor { has(s(R.string.main_hostkey_trust)) }
        click(R.string.common_cancel)
        waitFor { !has(s(R.string.main_hostkey_trust)) && descs(R.string.terminal_tab_close) == 1 }
        assertEquals(listOf(first.id), app.tabs.value.map { it.id })
        val logged = runBlocking { db.eventLogDao().observeRecent().first() }
        assertEquals(listOf("one"), logged.filter { it.message == s(R.string.main_event_connected) }.map { it.serverName })
        newTab("two")
        connected(2)
        compose.onAllNodes(hasText("one") and hasClickAction()).onFirst().performClick()
        waitFor { app.activeTabId.value == first.id }
        assertEquals(2, app.tabs.value.size)
    }

    /** A launch intent with a server id connects to that server once the list has loaded. */
    @Test fun launchIntentWithServerIdConnects() {
        val srv = sshServer()
        addServer(srv, name = "other")
        val sv = addServer(srv)
        launch(Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_SERVER_ID, sv.id))
        connected()
        assertEquals(sv.id, app.tabs.value.single().server.id)
    }
}
