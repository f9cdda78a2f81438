/*
 * Binds a CachedCrmStageEntity into a five-column INSERT on cached_crm_stages. bind fills
 * placeholders 1 to 5 in the order of the column list.
 */
package com.vallania.admin.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class CachedCrmStageInsertAdapter : EntityInsertAdapter<CachedCrmStageEntity>() {
    protected override fun createQuery(): String = "INSERT INTO `cached_crm_stages` (`ownerEmail`,`stageId`,`name`,`sequence`,`color`) VALUES (?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: CachedCrmStageEntity) {
        statement.bindText(1, entity.ownerEmail)
        statement.bindLong(2, entity.stageId.toLong())
        statement.bindText(3, entity.name)
        // sequence is stored as an integer and is widened to Long for bindLong.
        statement.bindLong(4, entity.sequence.toLong())
        statement.bindText(5, entity.color)
    }
}
