/*
 * Exception that carries a numeric status, an authentication flag and a code.
 */
package com.obrelio.rider

class RiderFailure(
    val status: Int,
    override val message: String,
    val authenticationFailure: Boolean = false,
    val code: String = "",
) : Exception(message)

// A server failure and a failed check (require, IllegalArgumentException) show their own message;
// any other error means the server was not reached.
fun connectionMessage(error: Exception): String =
    if (error is RiderFailure) error.message
    else (error as? IllegalArgumentException)?.message ?: "Could not reach the delivery server. Check internet and try again."
