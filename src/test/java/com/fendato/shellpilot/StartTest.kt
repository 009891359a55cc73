package com.fendato.shellpilot

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The start: MainActivity opens on Home with its bottom bar. Also the README's start command (target/start.png). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartTest : AppTest() {
    @Test fun opensOnHomeWithBottomBar() {
        val activity = launch()
        for (tab in listOf(R.string.main_tab_servers, R.string.main_tab_snippets, R.string.main_tab_logs, R.string.common_settings)) {
            compose.onAllNodesWithText(activity.getString(tab)).onFirst().assertIsDisplayed()
        }
        shot("start")
    }
}
