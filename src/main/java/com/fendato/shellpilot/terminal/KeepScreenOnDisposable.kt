/*
 * Returned from a DisposableEffect, so leaving composition clears the view's keep-screen-on flag.
 */
package com.fendato.shellpilot.terminal

import android.view.View

import androidx.compose.runtime.DisposableEffectResult

class KeepScreenOnDisposable(
    private val view: View,
) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = false
    }
}
