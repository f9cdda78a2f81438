/*
 * Pairs a display name with an avatar color; avatarUrl defaults to empty.
 */
package com.vallania.admin

data class AvatarIdentity(
    val name: String,
    val avatarColor: String,
    val avatarUrl: String = ""
)
