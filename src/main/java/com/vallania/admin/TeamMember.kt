/*
 * Value record for a team member, in which every field except the integer id is a string.
 */
package com.vallania.admin

data class TeamMember(
    val id: Int,
    val name: String,
    val email: String,
    val avatarColor: String,
    val avatarUrl: String,
    val callStatus: String,
    val lastSeenAt: String,
)
