/*
 * Bundles one named network interface's rx and tx byte counts with down and up rates and a
 * hasRates flag.
 */
package com.fendato.shellpilot.ui.perf

data class NetIfaceStats(val name: String, val rxBytes: Long, val txBytes: Long, val downBps: Long, val upBps: Long, val hasRates: Boolean)
