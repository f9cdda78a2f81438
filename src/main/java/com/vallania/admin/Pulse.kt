/*
 * Declares a serializable singleton object that carries no properties.
 */
package com.vallania.admin

import kotlinx.serialization.Serializable

@Serializable object Pulse
