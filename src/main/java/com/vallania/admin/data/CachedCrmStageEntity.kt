/*
 * Holds one cached stage row as an immutable value whose equality compares all five fields.
 */
package com.vallania.admin.data

data class CachedCrmStageEntity(
    val ownerEmail: String,
    val stageId: Int,
    val name: String,
    val sequence: Int,
    val color: String,
)
