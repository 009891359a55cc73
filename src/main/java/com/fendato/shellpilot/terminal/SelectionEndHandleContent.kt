/*
 * Stores drawSelectionEndHandle's inputs; invoking it with a Composer and an Int forwards them
 * unchanged, appending those two last.
 */
package com.fendato.shellpilot.terminal

import androidx.compose.runtime.Composer
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.Density

class SelectionEndHandleContent(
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
        // startIndex/endIndex and offsetX/offsetY each share a type, so a swapped pair still
        // compiles.
        drawSelectionEndHandle(layoutResult, startIndex, endIndex, visible, density, offsetX, offsetY, changed, composer, force)
    }
}
