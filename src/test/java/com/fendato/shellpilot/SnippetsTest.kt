/*
 * Drives the Snippets screen through the Compose test rule once launch() has started the app. The
 * small helpers work together: see waits for text, click waits and then taps the first clickable
 * match, type fills edit fields by their position, and top reads where a node sits on screen. The
 * first test adds, edits and deletes one of the user's own snippets and checks that its group
 * header stays above it. The second test filters the template list with an OS chip and runs a
 * template while no terminal is open. The third test runs the first template in a terminal
 * connected to the in-process SSH server.
 */
package com.fendato.shellpilot

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.fendato.shellpilot.ui.snippets.BuiltinSnippets
import com.fendato.shellpilot.ui.snippets.BuiltinTemplate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The Snippets screen through MainActivity: own snippets by group, the template chips, and running a template. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SnippetsTest : AppTest() {
    private fun s(id: Int) = app.getString(id)
    /**
     * Searches the unmerged tree, so text inside a merged parent, such as a card, is still
     * counted. With sub set, a partial match also counts.
     */
    private fun count(text: String, sub: Boolean = false) =
        compose.onAllNodes(hasText(text, substring = sub), useUnmergedTree = true).fetchSemanticsNodes().size
    /**
     * Polls through AppTest's waitFor until at least one node shows the text. The limit is 15 s
     * unless ms sets another.
     */
    private fun see(text: String, sub: Boolean = false, ms: Long = 15_000) = waitFor(ms) { count(text, sub) > 0 }
    private fun click(text: String) {
        see(text)
        // Waits for the text first. The hasClickAction filter skips labels that show the same text
        // but cannot be tapped.
        compose.onAllNodes(hasText(text) and hasClickAction()).onFirst().performClick()
    }
    /**
     * Indexes every editable field in tree order. The tests rely on that order: field 0 is the
     * title, 1 the command and 2 the group.
     */
    private fun type(i: Int, text: String) = compose.onAllNodes(hasSetTextAction())[i].performTextReplacement(text)
    /**
     * onNodeWithText needs exactly one match. The value is in root coordinates, so a smaller top
     * means the node sits higher on screen.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    /** The templates the list holds now (keyed by their title id), whether scrolled into view or not. */
    private fun shown(): List<BuiltinTemplate> {
        // The one node that both scrolls vertically and exposes IndexForKey is the lazy template
        // list. It lists every key it holds, including items not yet composed.
        val list = compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange) and
            SemanticsMatcher.keyIsDefined(SemanticsProperties.IndexForKey)).fetchSemanticsNode()
        val indexOf = list.config[SemanticsProperties.IndexForKey]
        // IndexForKey gives -1 for a key the list does not hold. The filter keeps
        // BuiltinSnippets.all's order, so comparing with a filtered catalogue checks membership,
        // not on-screen order.
        return BuiltinSnippets.all.filter { indexOf(it.titleRes) >= 0 }
    }

    @Test fun addEditDeleteMySnippet() {
        launch(); click(s(R.string.main_tab_snippets))
        see(s(R.string.snippets_empty_title))
        compose.onNodeWithContentDescription(s(R.string.snippets_add_snippet)).performClick()
        type(0, "Disk free"); type(1, "df -h /"); type(2, "Maint")
        click(s(R.string.common_save))
        see("Disk free")
        // The group header "Maint" must be drawn above the snippet it contains.
        assertTrue(top("Maint") < top("Disk free"))
        shot("snippets_mine")
        compose.onNodeWithContentDescription(s(R.string.common_edit)).performClick()
        type(0, "Disk space"); type(2, "Ops")
        click(s(R.string.common_save))
        see("Disk space")
        // After the edit, the old title and the old group are gone and the new group appears once.
        assertEquals(listOf(0, 0, 1), listOf(count("Disk free"), count("Maint"), count("Ops")))
        assertTrue(top("Ops") < top("Disk space"))
        compose.onNodeWithContentDescription(s(R.string.common_delete)).performClick()
        // The first Delete opens a confirmation. The last node labelled Delete is that dialog's
        // button.
        compose.onAllNodesWithText(s(R.string.common_delete)).onLast().performClick()
        see(s(R.string.snippets_empty_title))
        assertEquals(0, count("Disk space"))
    }

    @Test fun templateChipsFilterAndRunWithoutTerminal() {
        launch(); click(s(R.string.main_tab_snippets)); click(s(R.string.snippets_tab_builtin))
        see(BuiltinSnippets.all[0].command)
        assertEquals(BuiltinSnippets.all, shown())
        shot("snippets_templates")
        click("Ubuntu / Debian")
        // Waits for the filter to take effect; asserting at once could still see the full list.
        waitFor { shown().size < BuiltinSnippets.all.size }
        assertEquals(BuiltinSnippets.all.filter { it.os == "Ubuntu / Debian" }, shown())
        assertEquals(4, shown().size)
        see("apt update", sub = true)
        click(s(R.string.snippets_all))
        waitFor { shown() == BuiltinSnippets.all }
        // Taps the first Run button. With no terminal tab open, the screen answers with the
        // no-terminal message instead of sending anything.
        click(s(R.string.snippets_run))
        see(s(R.string.snippets_no_terminal))
    }

    @Config(qualifiers = "w411dp-h891dp-xhdpi") // the server card in view on Home
    @Test fun runTemplateInLiveTerminal() {
        // The server card this adds is the one labelled "box" on Home. Tapping it opens a terminal
        // tab, whose snippets button appears once the tab is shown.
        val srv = sshServer(); addServer(srv)
        launch(); click("box")
        waitFor { compose.onAllNodesWithContentDescription(s(R.string.terminal_snippets)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(s(R.string.terminal_snippets)).performClick()
        click(s(R.string.snippets_tab_builtin))
        // The first template is "uptime && uname -r": the kernel release is output only, never part of the command.
        assertEquals("uptime && uname -r", BuiltinSnippets.all[0].command)
        click(s(R.string.snippets_run))
        // The SSH server runs in this JVM, so uname -r on it prints this machine's os.version. The
        // longer 30 s wait allows time for the connection.
        see(System.getProperty("os.version")!!, sub = true, ms = 30_000)
    }
}
