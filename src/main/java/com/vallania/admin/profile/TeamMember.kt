/*
 * A serializable team-member record; kotlinx.serialization uses the property names as the
 * serialized keys.
 */
package com.vallania.admin.profile

import kotlinx.serialization.Serializable

@Serializable
data class TeamMember(
    val id: Int,
    val name: String,
    val avatarColor: String,
    val avatarUrl: String,
    val statusEmoji: String,
    val statusText: String,
    val phone: String,
    val online: Boolean
)
