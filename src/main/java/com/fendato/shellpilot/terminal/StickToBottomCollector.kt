package com.fendato.shellpilot.terminal

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects distance-from-bottom updates; sticks when fewer than 3 lines away.
 *
 * 收集距底部行数；<3 行视为「跟随底部」状态。
 */
internal class StickToBottomCollector(
    private val stickToBottom: MutableState<Boolean>
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Distances 0–2, and any negative value, stick; 3 or more releases following.
        stickToBottom.value = value < 3
    }
}
