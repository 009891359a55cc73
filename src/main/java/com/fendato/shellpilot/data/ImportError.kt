/*
 * Import failure carrying a message resource id and format arguments, not text.
 */
package com.fendato.shellpilot.data

class ImportError(
    val messageRes: Int,
    val formatArgs: List<Any> = emptyList(),
) : IllegalArgumentException()
