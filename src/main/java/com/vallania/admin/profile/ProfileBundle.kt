/*
 * Groups one profile with its phone options and team members.
 */
package com.vallania.admin.profile

data class ProfileBundle(
    val profile: Profile,
    val availableNumbers: List<PhoneOption>,
    val teamMembers: List<TeamMember>,
)
