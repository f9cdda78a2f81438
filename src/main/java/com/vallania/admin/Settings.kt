/*
 * Declares a field-less singleton that kotlinx.serialization can encode and decode.
 */
package com.vallania.admin

import kotlinx.serialization.Serializable

@Serializable
object Settings
