/*
 * Defines the events a dashboard presenter handles; Refresh is the only one.
 */
package com.vallania.admin

sealed class DashboardEvent {
    object Refresh : DashboardEvent()
}
