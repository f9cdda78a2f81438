/*
 * Binds a CachedRecentCallEntity into an eleven-column INSERT on cached_recent_calls. Room calls
 * bind once per entity after preparing the SQL from createQuery.
 */
package com.vallania.admin.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class CachedRecentCallInsertAdapter : EntityInsertAdapter<CachedRecentCallEntity>() {
    protected override fun createQuery(): String = "INSERT INTO `cached_recent_calls` (`ownerEmail`,`callSid`,`fromNumber`,`toNumber`,`normalizedPhone`,`direction`,`status`,`durationSeconds`,`createdAt`,`updatedAt`,`payload`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: CachedRecentCallEntity) {
        statement.bindText(1, entity.ownerEmail)
        // callSid is bound as text, unlike the integer ids bound by the other cached-table
        // adapters.
        statement.bindText(2, entity.callSid)
        statement.bindText(3, entity.fromNumber)
        statement.bindText(4, entity.toNumber)
        statement.bindText(5, entity.normalizedPhone)
        statement.bindText(6, entity.direction)
        statement.bindText(7, entity.status)
        statement.bindLong(8, entity.durationSeconds.toLong())
        // createdAt is bound as text, while updatedAt below is bound as a Long, so the two columns
        // hold different types.
        statement.bindText(9, entity.createdAt)
        statement.bindLong(10, entity.updatedAt)
        statement.bindText(11, entity.payload)
    }
}
