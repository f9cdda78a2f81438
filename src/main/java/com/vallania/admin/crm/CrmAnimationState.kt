/*
 * Holds an entering flag and a stagger step that defaults to -1.
 */
package com.vallania.admin.crm

data class CrmAnimationState(
    val isEntering: Boolean = false,
    val staggerStep: Int = -1
)
