package com.fendato.shellpilot.ui.services

data class ServiceStatus(
    val unit: String,
    val loadState: String,   // loaded / not-found / ...
    val activeState: String, // active / inactive / failed / ...
    val subState: String,    // running / dead / ...
) {
    /**
     * True only for the exact, case-sensitive "not-found"; every other load state counts as found.
     */
    val notFound: Boolean get() = loadState == "not-found"
}
