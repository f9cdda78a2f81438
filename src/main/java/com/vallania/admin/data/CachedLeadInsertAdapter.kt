/*
 * Binds a CachedLeadEntity into a thirteen-column INSERT on cached_crm_leads. The lead's
 * individual columns are stored next to a payload text column.
 */
package com.vallania.admin.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class CachedLeadInsertAdapter : EntityInsertAdapter<CachedLeadEntity>() {
    protected override fun createQuery(): String = "INSERT INTO `cached_crm_leads` (`ownerEmail`,`leadId`,`title`,`contactName`,`companyName`,`phone`,`normalizedPhone`,`email`,`stageId`,`priority`,`expectedRevenue`,`updatedAt`,`payload`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: CachedLeadEntity) {
        statement.bindText(1, entity.ownerEmail)
        statement.bindLong(2, entity.leadId.toLong())
        statement.bindText(3, entity.title)
        statement.bindText(4, entity.contactName)
        statement.bindText(5, entity.companyName)
        statement.bindText(6, entity.phone)
        statement.bindText(7, entity.normalizedPhone)
        statement.bindText(8, entity.email)
        // stageId is nullable, so it is copied to a local that the null check can smart-cast. A
        // null stage binds SQL NULL at slot 9 instead of a number.
        val _tmpStageId: Int? = entity.stageId
        if (_tmpStageId == null) {
            statement.bindNull(9)
        } else {
            statement.bindLong(9, _tmpStageId.toLong())
        }
        statement.bindLong(10, entity.priority.toLong())
        // expectedRevenue is stored as a REAL through bindDouble, so 1250.5 is stored as 1250.5.
        statement.bindDouble(11, entity.expectedRevenue)
        statement.bindLong(12, entity.updatedAt)
        statement.bindText(13, entity.payload)
    }
}
