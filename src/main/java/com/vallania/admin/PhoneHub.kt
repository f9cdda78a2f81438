/*
 * Serializable singleton with no state; kotlinx.serialization encodes it as an empty object.
 */
package com.vallania.admin

import kotlinx.serialization.Serializable

@Serializable object PhoneHub
