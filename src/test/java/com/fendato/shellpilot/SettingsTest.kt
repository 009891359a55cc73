/*
 * Tests the Settings and event log screens through the launched activity. It checks persisted
 * results by reading them back through fresh SettingsStore and AiKeyStore instances, which see
 * only what was written. Language switches are checked both on screen and through the
 * Application's own getString. Backup export and import are tested by answering the document
 * picker through Robolectric's activity shadow with a local file. The event log gets an entry from
 * its view model and is cleared through the UI.
 */
package com.fendato.shellpilot

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.fendato.shellpilot.ai.AiKeyStore
import com.fendato.shellpilot.ai.AiProvider
import com.fendato.shellpilot.data.SettingsStore
import com.fendato.shellpilot.data.Snippet
import com.fendato.shellpilot.ui.events.EventLogViewModel
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The Settings and event log screens through MainActivity. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest : AppTest() {
    /**
     * Formats a string resource through the application context; after a language switch it
     * returns the new language.
     */
    private fun s(id: Int, vararg a: Any) = app.getString(id, *a)
    /**
     * Checks the unmerged tree once; see below repeats it until it succeeds.
     */
    private fun has(text: String, sub: Boolean = false) =
        compose.onAllNodes(hasText(text, substring = sub), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    private fun see(text: String, sub: Boolean = false) = waitFor { has(text, sub) }
    /**
     * Unlike the other screens' helpers, this taps the first clickable node carrying the text.
     */
    private fun click(text: String) {
        see(text)
        compose.onAllNodes(hasText(text) and hasClickAction()).onFirst().performClick()
    }
    /**
     * Assumes exactly one scrollable container and scrolls it until a node with [text] is
     * composed.
     */
    private fun scrollTo(text: String) = compose.onNode(hasScrollAction()).performScrollToNode(hasText(text))
    /** Scrolls the settings list to the row titled [text] and taps it. */
    private fun row(text: String) = scrollTo(text).also { compose.onNodeWithText(text).performClick() }
    /**
     * Waits for the Language row so the settings list is drawn before a test acts on it.
     */
    private fun openSettings() { launch(); click(s(R.string.common_settings)); see(s(R.string.settings_language)) }
    private val deepSeek = AiProvider.DeepSeek.keyLabel
    /**
     * Matches one node holding both the provider label and the status text, so the merged row is
     * checked.
     */
    private fun deepSeekShows(id: Int) = compose.onAllNodes(hasText(deepSeek) and hasText(s(id))).fetchSemanticsNodes().isNotEmpty()

    /** Answers the document picker the screen just started with [file]; returns the picker's intent. */
    private fun pick(file: File): Intent = shadowOf(activity).run {
        // Takes the intent the screen started for a result and answers it with RESULT_OK and a
        // file Uri.
        nextStartedActivityForResult.intent.also { receiveResult(it, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))) }
    }

    @Test fun fontSizeAndKeepAwakePersist() {
        openSettings()
        shot("settings")
        compose.onNode(hasScrollAction()).performScrollToNode(hasTestTag("font_size_slider"))
        // Sets the slider through its SetProgress action to 18.
        compose.onNodeWithTag("font_size_slider").performSemanticsAction(SemanticsActions.SetProgress) { it(18f) }
        see(s(R.string.settings_font_size_value, 18))
        row(s(R.string.settings_keep_awake))
        // A new store reads the preferences file, so this is what the next start sees.
        waitFor { SettingsStore(app).run { terminalFontSizeSp.value == 18f && keepAwake.value } }
    }

    /**
     * The key is typed, saved and cleared through the UI, with its stored presence checked after
     * each step.
     */
    @Test fun deepSeekKeySetAndCleared() {
        openSettings(); scrollTo(deepSeek)
        assertTrue(deepSeekShows(R.string.common_not_set))
        row(deepSeek)
        compose.onNode(hasSetTextAction()).performTextInput("sk-test")
        click(s(R.string.common_save))
        see(s(R.string.settings_key_saved_text))
        click(s(R.string.common_ok))
        waitFor { deepSeekShows(R.string.common_set) }
        assertTrue(runBlocking { AiKeyStore(app).has(AiProvider.DeepSeek) })
        // The saved key is never shown back on screen.
        assertFalse(has("sk-test", sub = true))
        row(deepSeek)
        click(s(R.string.common_clear))
        waitFor { deepSeekShows(R.string.common_not_set) }
        assertFalse(runBlocking { AiKeyStore(app).has(AiProvider.DeepSeek) })
    }

    /** The screens and the Application's own strings (view models, event log) switch together. */
    @Test fun englishThenChineseAfterRecreate() {
        openSettings()
        // After each language change the test taps Settings again by its translated label.
        row(s(R.string.settings_language)); click("English")
        click("Settings"); see("Language")
        // Strings read through the Application switch together with the screens.
        assertEquals("Settings", s(R.string.common_settings))
        row("Language"); click("中文")
        click("设置"); see("语言")
        // Choosing Chinese stores the id "zh".
        assertEquals("zh", SettingsStore(app).appLanguageId.value)
        assertEquals("设置", s(R.string.common_settings))
        row("语言"); click(s(R.string.settings_language_system))
        // Going back to the system language shows English again under the test's default locale.
        click("Settings"); see("Language")
        assertEquals("Settings", s(R.string.common_settings))
    }

    @Test fun exportThenImportReplaceAndNotABackup() {
        // One snippet exists at export time; "extra" is added afterwards.
        runBlocking { db.snippetDao().upsert(Snippet(title = "kept", command = "uptime")) }
        val file = File(app.cacheDir, "backup.json")
        openSettings()
        row(s(R.string.settings_export))
        // The suggested file name is shellpilot-backup-, eight digits, a dash, four digits, then
        // .json.
        assertTrue(pick(file).getStringExtra(Intent.EXTRA_TITLE)!!.matches(Regex("shellpilot-backup-\\d{8}-\\d{4}\\.json")))
        see(s(R.string.settings_export_complete)); click(s(R.string.common_ok))
        runBlocking { db.snippetDao().upsert(Snippet(title = "extra", command = "id")) }
        row(s(R.string.settings_import)); pick(file)
        click(s(R.string.settings_replace))
        see(s(R.string.settings_import_complete))
        see(s(R.string.misc_import_replaced), sub = true); see(s(R.string.misc_import_snippets, 1), sub = true)
        // Replace leaves only the exported snippet, so "extra" is gone.
        assertEquals(listOf("kept"), runBlocking { db.snippetDao().getAll().map { it.title } })
        click(s(R.string.common_ok))
        // Valid JSON with a servers key is still not accepted as a backup, even in merge mode.
        val bad = File(app.cacheDir, "bad.json").apply { writeText("{\"servers\": []}") }
        row(s(R.string.settings_import)); pick(bad)
        click(s(R.string.settings_merge))
        see(s(R.string.settings_import_failed)); see(s(R.string.misc_import_error_not_backup))
    }

    @Test fun eventLogListsAndClears() {
        launch()
        // Logs an event through the activity's EventLogViewModel, bypassing the UI.
        ViewModelProvider(activity!!)[EventLogViewModel::class.java].log("box", "hello event")
        click(s(R.string.main_tab_logs))
        see("hello event"); see("box")
        click(s(R.string.common_clear))
        see(s(R.string.events_empty_title))
        assertFalse(has("hello event"))
    }
}
