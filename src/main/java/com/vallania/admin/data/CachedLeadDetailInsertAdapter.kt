/*
 * Binds a CachedLeadDetailEntity into a six-column INSERT on cached_crm_lead_details. The lead,
 * its notes and its activities are kept as three separate text payloads.
 */
package com.vallania.admin.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class CachedLeadDetailInsertAdapter : EntityInsertAdapter<CachedLeadDetailEntity>() {
    protected override fun createQuery(): String = "INSERT INTO `cached_crm_lead_details` (`ownerEmail`,`leadId`,`leadPayload`,`notesPayload`,`activitiesPayload`,`updatedAt`) VALUES (?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: CachedLeadDetailEntity) {
        statement.bindText(1, entity.ownerEmail)
        statement.bindLong(2, entity.leadId.toLong())
        statement.bindText(3, entity.leadPayload)
        statement.bindText(4, entity.notesPayload)
        statement.bindText(5, entity.activitiesPayload)
        // updatedAt is bound as a Long. The INSERT has no conflict clause, so a constraint
        // violation aborts the insert rather than replacing the row.
        statement.bindLong(6, entity.updatedAt)
    }
}
