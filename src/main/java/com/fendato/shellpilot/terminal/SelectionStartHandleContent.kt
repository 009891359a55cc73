/*
 * Stores drawSelectionStartHandle's inputs; invoking it with a Composer and an Int forwards them
 * unchanged, appending those two last.
 */
package com.fendato.shellpilot.terminal

import androidx.compose.runtime.Composer
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.Density

class SelectionStartHandleContent(
    val layoutResult: TextLayoutResult,
    val startIndex: Int,
    val endIndex: Int,
    val visible: Boolean,
    val density: Density,
    val offsetX: Float,
    val offsetY: Float,
    val changed: Int
) : Function2<Composer, Int, Unit> {

    override fun invoke(composer: Composer, force: Int) {
        // The argument list matches the end-handle class exactly; only the target function
        // differs, so a swapped index or offset pair still compiles.
        drawSelectionStartHandle(layoutResult, startIndex, endIndex, visible, density, offsetX, offsetY, changed, composer, force)
    }
}
