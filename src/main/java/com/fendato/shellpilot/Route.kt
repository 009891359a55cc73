/*
 * Declares a fixed, ordered set of named route constants.
 */
package com.fendato.shellpilot

enum class Route {
    Home,
    ManageConnections,
    Snippets,
    EventLog,
    Settings,
    Terminal,
    Ping,
    Services,
    ServiceLog,
    CloudCone,
    Placeholder,
}
