/*
 * Overwrites a cached_crm_lead_details row from a CachedLeadDetailEntity, matched on ownerEmail
 * and leadId.
 */
package com.vallania.admin.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

internal class CachedLeadDetailUpdateAdapter : EntityDeleteOrUpdateAdapter<CachedLeadDetailEntity>() {
    protected override fun createQuery(): String = "UPDATE `cached_crm_lead_details` SET `ownerEmail` = ?,`leadId` = ?,`leadPayload` = ?,`notesPayload` = ?,`activitiesPayload` = ?,`updatedAt` = ? WHERE `ownerEmail` = ? AND `leadId` = ?"

    /**
     * Slots 1 to 6 follow the SET list and slots 7 and 8 follow the WHERE clause. A new column
     * must be added to both the SQL and this binding order, or values land in the wrong columns.
     */
    protected override fun bind(statement: SQLiteStatement, entity: CachedLeadDetailEntity) {
        statement.bindText(1, entity.ownerEmail)
        statement.bindLong(2, entity.leadId.toLong())
        statement.bindText(3, entity.leadPayload)
        statement.bindText(4, entity.notesPayload)
        statement.bindText(5, entity.activitiesPayload)
        statement.bindLong(6, entity.updatedAt)
        statement.bindText(7, entity.ownerEmail)
        statement.bindLong(8, entity.leadId.toLong())
    }
}
