package com.vallania.admin.profile

import kotlinx.serialization.Serializable

/** Envelope for a list of team members. */
@Serializable
data class UsersResponse(val users: List<TeamMember>)
