/*
 * Stateless serializable singleton that kotlinx.serialization encodes as an empty object.
 */
package com.vallania.admin

import kotlinx.serialization.Serializable

@Serializable
object Analytics
