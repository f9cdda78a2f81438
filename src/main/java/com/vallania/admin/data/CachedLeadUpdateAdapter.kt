package com.vallania.admin.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

/**
 * Rewrites a cached_crm_leads row from a CachedLeadEntity and finds the row by ownerEmail and
 * leadId through slots 14 and 15.
 */
internal class CachedLeadUpdateAdapter : EntityDeleteOrUpdateAdapter<CachedLeadEntity>() {
    protected override fun createQuery(): String = "UPDATE `cached_crm_leads` SET `ownerEmail` = ?,`leadId` = ?,`title` = ?,`contactName` = ?,`companyName` = ?,`phone` = ?,`normalizedPhone` = ?,`email` = ?,`stageId` = ?,`priority` = ?,`expectedRevenue` = ?,`updatedAt` = ?,`payload` = ? WHERE `ownerEmail` = ? AND `leadId` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: CachedLeadEntity) {
        statement.bindText(1, entity.ownerEmail)
        statement.bindLong(2, entity.leadId.toLong())
        statement.bindText(3, entity.title)
        statement.bindText(4, entity.contactName)
        statement.bindText(5, entity.companyName)
        statement.bindText(6, entity.phone)
        statement.bindText(7, entity.normalizedPhone)
        statement.bindText(8, entity.email)
        // A null stageId is written as NULL, which clears any stage the row had. The branch is
        // needed because bindLong has no nullable form.
        val _tmpStageId: Int? = entity.stageId
        if (_tmpStageId == null) {
            statement.bindNull(9)
        } else {
            statement.bindLong(9, _tmpStageId.toLong())
        }
        statement.bindLong(10, entity.priority.toLong())
        statement.bindDouble(11, entity.expectedRevenue)
        statement.bindLong(12, entity.updatedAt)
        statement.bindText(13, entity.payload)
        // The key is bound twice: once in SET at slots 1 and 2 and again here for WHERE. Both
        // pairs come from the same entity, so an update never renames a row's key.
        statement.bindText(14, entity.ownerEmail)
        statement.bindLong(15, entity.leadId.toLong())
    }
}
