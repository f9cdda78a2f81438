/*
 * Updates a cached_recent_calls row from a CachedRecentCallEntity, matched by ownerEmail and the
 * text callSid.
 */
package com.vallania.admin.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

internal class CachedRecentCallUpdateAdapter : EntityDeleteOrUpdateAdapter<CachedRecentCallEntity>() {
    protected override fun createQuery(): String = "UPDATE `cached_recent_calls` SET `ownerEmail` = ?,`callSid` = ?,`fromNumber` = ?,`toNumber` = ?,`normalizedPhone` = ?,`direction` = ?,`status` = ?,`durationSeconds` = ?,`createdAt` = ?,`updatedAt` = ?,`payload` = ? WHERE `ownerEmail` = ? AND `callSid` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: CachedRecentCallEntity) {
        statement.bindText(1, entity.ownerEmail)
        statement.bindText(2, entity.callSid)
        statement.bindText(3, entity.fromNumber)
        statement.bindText(4, entity.toNumber)
        statement.bindText(5, entity.normalizedPhone)
        statement.bindText(6, entity.direction)
        statement.bindText(7, entity.status)
        // durationSeconds is widened to Long for bindLong, so 90 is stored as the integer 90.
        statement.bindLong(8, entity.durationSeconds.toLong())
        statement.bindText(9, entity.createdAt)
        statement.bindLong(10, entity.updatedAt)
        statement.bindText(11, entity.payload)
        // Slots 12 and 13 repeat the key for the WHERE clause. A call with no existing row is not
        // inserted, and no row changes.
        statement.bindText(12, entity.ownerEmail)
        statement.bindText(13, entity.callSid)
    }
}
