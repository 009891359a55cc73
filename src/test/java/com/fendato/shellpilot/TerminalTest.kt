package com.fendato.shellpilot

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.fendato.shellpilot.ai.AiKeyStore
import com.fendato.shellpilot.ai.AiProvider
import com.fendato.shellpilot.terminal.DEFAULT_FG
import com.fendato.shellpilot.terminal.TerminalBridge
import com.fendato.shellpilot.terminal.TerminalEmulator
import com.fendato.shellpilot.terminal.rgbColor
import com.fendato.shellpilot.terminal.xtermColor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.ChatApiStandIn
import stubs.FakeAndroidKeyStore

/** The terminal through MainActivity on the in-process SSH server (a plain /bin/sh, no pty), its parser, and the AI assistant. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TerminalTest : AppTest() {
    private fun s(id: Int) = app.getString(id)
    private val input get() = compose.onNode(hasTestTag("terminal_input") and hasSetTextAction())
    private fun inputText() = input.fetchSemanticsNode().config[SemanticsProperties.EditableText].text
    private fun click(text: String, desc: Boolean = false) {
        val m = (if (desc) hasContentDescription(text) else hasText(text)) and hasClickAction()
        waitFor { compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(m).onLast().apply { runCatching { performScrollTo() } }.performClick()
    }
    private fun send(cmd: String) {
        input.performTextReplacement(cmd)
        click(s(R.string.terminal_send), desc = true)
    }

    /** Output lines come after the shell's prompt ("# " or "$ ") when there is no pty echoing the command. */
    private fun TerminalBridge.hasLine(text: String) = recentLines().any { Regex("([#$] +)*\\Q$text\\E").matches(it.trim()) }

    /** Taps the server card on Home and returns the new tab's bridge once the shell has spoken. */
    private fun connect(): TerminalBridge {
        addServer(sshServer()); launch()
        runCatching { compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("box")) }
        click("box")
        waitFor { app.tabs.value.isNotEmpty() }
        return app.tabs.value.first().bridge.also { b -> waitFor { b.recentLines().isNotEmpty() } }
    }

    /**
     * Opens the AI assistant. Compose tests resume effects on the IO thread, and the dialog's key, read there, would be
     * lost if written before the dialog's first composition is applied: the key store's lock holds the read back till then.
     */
    private fun openAssistant() {
        synchronized(FakeAndroidKeyStore.keys) { click(s(R.string.terminal_key_ai)); compose.waitForIdle() }
        waitFor { compose.onAllNodes(hasText(s(R.string.terminal_ai_mode_explain))).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test @Config(qualifiers = "w411dp-h891dp-xhdpi")
    fun shellEchoHistoryCtrlCAndColours() {
        val b = connect()
        input.performTextInput("echo hello")
        click(s(R.string.terminal_send), desc = true)
        waitFor { compose.onAllNodes(hasText("hello", substring = true) and !hasText("echo", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        click(s(R.string.terminal_previous_command), desc = true)
        assertEquals("echo hello", inputText())
        send("printf '\\033[31mred\\033[0m\\n'")
        waitFor { runCatching { b.emulator.lines.any { l -> l.text.endsWith("red") && l.styles.takeLast(3).all { it.fg == xtermColor(1) } } }.getOrDefault(false) }
        shot("terminal")
        // Ctrl then c: the byte skips the field, and od on the server reads it as 03.
        send("echo go; od -An -tx1 -N1")
        waitFor { b.hasLine("go") }
        click(s(R.string.terminal_key_ctrl))
        input.performTextInput("c")
        assertEquals("", inputText())
        waitFor { b.hasLine("03") }
    }

    @Test fun parserRulesOnBytes() {
        fun emu(vararg reads: String) = TerminalEmulator().also { e -> reads.forEach { e.feed(it.toByteArray()) } }
        fun TerminalEmulator.row() = lines[0].text.toString()
        // SGR 256-colour, truecolour (";" and ":" forms) and reset.
        val st = emu("\u001b[38;5;196mX\u001b[48;2;1;2;3mY\u001b[0mZ\u001b[38:2::9:8:7mW").lines[0].styles
        assertEquals(listOf(xtermColor(196), xtermColor(196), DEFAULT_FG, rgbColor(9, 8, 7)), st.map { it.fg })
        assertEquals(rgbColor(1, 2, 3), st[1].bg)
        assertEquals(st[0].bg, st[2].bg)
        // Cursor back then overwrite, backspace, erase line (to the end, whole), CR without LF.
        assertEquals("aZc", emu("abc\u001b[2DZ").row())
        assertEquals("abZ", emu("abc\bZ").row())
        assertEquals("he", emu("hello\u001b[3D\u001b[K").row())
        assertEquals("", emu("hello\u001b[2K").row())
        var e = emu("hello\rHE")
        assertEquals("HEllo" to 1, e.row() to e.lines.size)
        // OSC titles, ended by BEL or ST, are swallowed.
        assertEquals("ok", emu("\u001b]0;title\u0007o", "\u001b]2;t\u001b\\k").row())
        // A CSI and a UTF-8 character split across two reads.
        e = emu("\u001b[3", "1mR\u001b", "[1mB")
        assertEquals("RB" to xtermColor(1), e.row() to e.lines[0].styles[0].fg)
        assertTrue(e.lines[0].styles[1].bold)
        val zh = "中".toByteArray()
        e = TerminalEmulator().apply { feed(zh, 0, 1); feed(zh, 1, 2) }
        assertEquals("中", e.row())
    }

    /** No qualifiers here: typing into a dialog under @Config(qualifiers) hangs Robolectric. */
    @Test fun assistantGeneratesSendsAndExplains() {
        closeLater(ChatApiStandIn()).redirect()
        runBlocking { AiKeyStore(app).save(AiProvider.Zhipu, ChatApiStandIn.KEY) }
        val b = connect()
        send("x9")
        waitFor { b.recentLines().any { "x9" in it && "not found" in it } }
        openAssistant()
        compose.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("ai42 ready")
        click(s(R.string.terminal_ai_generate))
        waitFor { compose.onAllNodes(hasText("echo ai42 ready")).fetchSemanticsNodes().isNotEmpty() }
        click(s(R.string.terminal_ai_use))
        waitFor { b.hasLine("ai42 ready") }
        openAssistant(); click(s(R.string.terminal_ai_mode_explain)); click(s(R.string.terminal_ai_explain_run))
        waitFor { compose.onAllNodes(hasText("not found」", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }
}
