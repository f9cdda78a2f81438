/*
 * Wraps one Profile in a serializable object under the key user.
 */
package com.vallania.admin.profile

import kotlinx.serialization.Serializable

@Serializable
data class UserResponse(val user: Profile)
