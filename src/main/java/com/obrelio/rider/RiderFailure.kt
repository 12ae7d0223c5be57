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
