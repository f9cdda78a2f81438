/*
 * Serializable record of one user's profile, with every field a plain string except the integer
 * id, including the creation time.
 */
package com.vallania.admin.profile

import kotlinx.serialization.Serializable

@Serializable
data class Profile(
    val id: Int,
    val email: String,
    val name: String,
    val role: String,
    val title: String,
    val phone: String,
    val timezone: String,
    val bio: String,
    val avatarColor: String,
    val avatarUrl: String,
    val statusEmoji: String,
    val statusText: String,
    val createdAt: String,
)
