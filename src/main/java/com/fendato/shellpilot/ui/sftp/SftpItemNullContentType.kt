/*
 * A content-type function that gives every item the same null content type.
 */
package com.fendato.shellpilot.ui.sftp

val sftpItemNullContentType: (Any?) -> Any? = { null }
