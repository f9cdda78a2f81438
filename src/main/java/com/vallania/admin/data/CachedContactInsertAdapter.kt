/*
 * Binds one CachedContactEntity into a nine-column INSERT on cached_crm_contacts. Room prepares
 * the SQL from createQuery and then calls bind once for each entity.
 */
package com.vallania.admin.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class CachedContactInsertAdapter : EntityInsertAdapter<CachedContactEntity>() {
    protected override fun createQuery(): String = "INSERT INTO `cached_crm_contacts` (`ownerEmail`,`contactId`,`name`,`companyName`,`phone`,`normalizedPhone`,`email`,`updatedAt`,`payload`) VALUES (?,?,?,?,?,?,?,?,?)"

    /**
     * Placeholders are 1-based and follow the order of the column list. contactId is widened with
     * toLong because bindLong only takes a Long.
     */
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
    }
}
