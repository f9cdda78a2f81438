/*
 * Pushes profile state into Datadog's user info and global RUM attributes, and records profile
 * actions and failures as RUM attributes and errors. Each entry point returns early when Datadog
 * is not initialized, so calls made before SDK setup are dropped. reportFailure calls reportAction
 * first, so the last-action attributes show the failure before the error event is added.
 */
package com.vallania.admin.profile

import com.datadog.android.Datadog
import com.datadog.android.rum.GlobalRumMonitor
import com.datadog.android.rum.RumErrorSource
import com.vallania.admin.normalizeTwilioPhone

object ProfileTelemetry {

    fun syncProfileContext(
        profile: Profile,
        teamMembers: List<TeamMember>,
        availableNumbers: List<PhoneOption>
    ) {
        if (!Datadog.isInitialized()) return

        Datadog.setUserInfo(
            id = profile.id.toString(),
            name = profile.name.ifBlank { profile.email.substringBefore('@') },
            email = profile.email
        )

        GlobalRumMonitor.get().apply {
            addAttribute("lumina.user_id", profile.id)
            addAttribute("lumina.role", profile.role)
            addAttribute("lumina.phone", profile.phone.ifBlank { "unassigned" })
            addAttribute("lumina.profile.title", profile.title.ifBlank { "unset" })
            addAttribute("lumina.profile.timezone", profile.timezone.ifBlank { "unset" })
            // True when either the status text or the emoji is non-blank.
            addAttribute("lumina.profile.status_set", profile.statusText.isNotBlank() || profile.statusEmoji.isNotBlank())
            addAttribute("lumina.profile.avatar_set", profile.avatarUrl.isNotBlank())
            addAttribute("lumina.profile.team_size", teamMembers.size)
            addAttribute("lumina.profile.phone_inventory", availableNumbers.size)
            // True when any inventory entry's phone equals the profile phone after both pass
            // through normalizeTwilioPhone; false when the inventory is empty.
            addAttribute(
                "lumina.profile.phone_owned",
                availableNumbers.any { normalizeTwilioPhone(it.phone) == normalizeTwilioPhone(profile.phone) }
            )
        }
    }

    fun reportAction(action: String, outcome: String, detail: String? = null) {
        if (!Datadog.isInitialized()) return

        GlobalRumMonitor.get().apply {
            addAttribute("lumina.profile.last_action", action)
            addAttribute("lumina.profile.last_outcome", outcome)
            // A null or blank detail leaves any earlier last_detail value in place, because it is
            // neither overwritten nor removed.
            if (!detail.isNullOrBlank()) {
                addAttribute("lumina.profile.last_detail", detail)
            }
        }
    }

    fun reportFailure(action: String, throwable: Throwable) {
        if (!Datadog.isInitialized()) return

        reportAction(action, "failed", throwable.message)
        // A null throwable message falls back to "Profile failure", and the action is attached as
        // an error attribute.
        GlobalRumMonitor.get().addError(
            throwable.message ?: "Profile failure",
            RumErrorSource.SOURCE,
            throwable,
            mapOf("profile.action" to action)
        )
    }
}
