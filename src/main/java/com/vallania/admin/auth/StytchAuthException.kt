package com.vallania.admin.auth

/**
 * Auth failure: [code] is the HTTP status and [stytchCode] a machine-readable
 * error code.
 */
class StytchAuthException(
    val code: Int,
    val stytchCode: String,
    message: String,
) : Exception(message)
