/*
 * Three-state presence value that is private to this file, so only code here can use it.
 */
package com.vallania.admin

private enum class OnlineStatus { ACTIVE, AWAY, OFFLINE }
