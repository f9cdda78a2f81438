/*
 * Runtime exception carrying an HTTP status code and path, e.g. "HTTP 404 at /x".
 */
package com.vallania.admin.core.network

class HttpException(
    val statusCode: Int,
    val path: String,
    cause: Throwable? = null,
    message: String = "HTTP $statusCode at $path"
) : RuntimeException(message, cause)
