/*
 * Pairs display text and a detail string with down and up rate values.
 */
package com.fendato.shellpilot.ui.perf

data class NetResult(val text: String, val detail: String, val downBps: Long, val upBps: Long)
