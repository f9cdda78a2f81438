/*
 * Updates one cached_crm_stages row from a CachedCrmStageEntity. bind fills the five SET values
 * first and then the two WHERE keys.
 */
package com.vallania.admin.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

internal class CachedCrmStageUpdateAdapter : EntityDeleteOrUpdateAdapter<CachedCrmStageEntity>() {
    protected override fun createQuery(): String = "UPDATE `cached_crm_stages` SET `ownerEmail` = ?,`stageId` = ?,`name` = ?,`sequence` = ?,`color` = ? WHERE `ownerEmail` = ? AND `stageId` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: CachedCrmStageEntity) {
        statement.bindText(1, entity.ownerEmail)
        statement.bindLong(2, entity.stageId.toLong())
        statement.bindText(3, entity.name)
        statement.bindLong(4, entity.sequence.toLong())
        statement.bindText(5, entity.color)
        // The WHERE clause uses the entity's own ownerEmail and stageId, so an update cannot move
        // a stage to a new key. If the row is missing, it stays missing.
        statement.bindText(6, entity.ownerEmail)
        statement.bindLong(7, entity.stageId.toLong())
    }
}
