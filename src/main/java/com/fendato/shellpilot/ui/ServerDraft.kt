/*
 * Holds one server entry's connection and login fields as an immutable value, with the identity
 * and jump host links null unless given.
 */
package com.fendato.shellpilot.ui

data class ServerDraft(
    val name: String,
    val host: String,
    val port: Int,
    val username: String,
    val authType: String,
    val password: String,
    val rememberPassword: Boolean,
    val keyPem: String?,
    val keyName: String?,
    val keyPassphrase: String?,
    val identityId: Long? = null,
    val jumpHostId: Long? = null,
)
