package com.vallania.admin

/** Thrown when an API request fails; statusCode is 0 for network errors. */
class ApiException(val statusCode: Int, message: String) : Exception(message)
