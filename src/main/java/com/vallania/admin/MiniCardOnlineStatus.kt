/*
 * Three-value presence status, visible only within this file.
 */
package com.vallania.admin

private enum class MiniCardOnlineStatus {
    ACTIVE, AWAY, OFFLINE
}
