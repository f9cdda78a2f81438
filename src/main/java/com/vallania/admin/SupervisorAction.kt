/*
 * Closed set of supervisor actions on a conference, either joining in a mode or picking up.
 */
package com.vallania.admin

internal sealed interface SupervisorAction {
    data class Join(val conferenceSid: String, val mode: SupervisorMode) : SupervisorAction
    data class Pickup(val conferenceSid: String) : SupervisorAction
}
