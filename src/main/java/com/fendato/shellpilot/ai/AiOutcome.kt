/*
 * Result of an AI call: reply text, or a string resource with format arguments and a rate-limit
 * flag.
 */
package com.fendato.shellpilot.ai

import androidx.annotation.StringRes

sealed class AiOutcome {
    class Ok(val text: String) : AiOutcome()

    class Err(
        @StringRes val messageRes: Int,
        val formatArgs: List<Any> = emptyList(),
        val rateLimited: Boolean = false,
    ) : AiOutcome()
}
