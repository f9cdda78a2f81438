/*
 * Writes a CachedContactEntity over its row in cached_crm_contacts, matching on ownerEmail and
 * contactId. Room gets the SQL from createQuery and fills it for each entity through bind.
 */
package com.vallania.admin.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

internal class CachedContactUpdateAdapter : EntityDeleteOrUpdateAdapter<CachedContactEntity>() {
    protected override fun createQuery(): String = "UPDATE `cached_crm_contacts` SET `ownerEmail` = ?,`contactId` = ?,`name` = ?,`companyName` = ?,`phone` = ?,`normalizedPhone` = ?,`email` = ?,`updatedAt` = ?,`payload` = ? WHERE `ownerEmail` = ? AND `contactId` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: CachedContactEntity) {
        statement.bindText(1, entity.ownerEmail)
        statement.bindLong(2, entity.contactId.toLong())
        statement.bindText(3, entity.name)
        statement.bindText(4, entity.companyName)
        statement.bindText(5, entity.phone)
        statement.bindText(6, entity.normalizedPhone)
        statement.bindText(7, entity.email)
        statement.bindLong(8, entity.updatedAt)
        statement.bindText(9, entity.payload)
        // Slots 10 and 11 repeat the key for the WHERE clause, so SET writes the same key values
        // back. If no row matches, nothing changes and nothing is inserted.
        statement.bindText(10, entity.ownerEmail)
        statement.bindLong(11, entity.contactId.toLong())
    }
}
