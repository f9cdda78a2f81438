/*
 * Exception carrying a message and optional cause for failed profile saves.
 */
package com.vallania.admin.profile

class ProfileSaveException(message: String, cause: Throwable? = null) : Exception(message, cause)
