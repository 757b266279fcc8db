/*
 * Exception that carries the HTTP status and the server's error code next to the message.
 */
package com.evvodex.apps

import java.io.IOException

class ApiError(
    val status: Int,
    val code: String,
    override val message: String
) : IOException(message)
