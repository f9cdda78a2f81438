package com.vallania.admin.data

import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * The app-wide Room database.
 *
 * Holds the offline read cache tables (leads, contacts, lead details,
 * recent calls and CRM stages), all accessed through [OfflineCacheDao].
 */
@Database(
    entities = [
        CachedLeadEntity::class,
        CachedContactEntity::class,
        CachedLeadDetailEntity::class,
        CachedRecentCallEntity::class,
        CachedCrmStageEntity::class,
    ],
    version = 1,
    exportSchema = true,
)
/**
 * Version 1 with the schema exported; any change to these entities needs a version bump and a
 * migration, or Room refuses to open the existing file.
 */
abstract class LuminaDatabase : RoomDatabase() {
    abstract fun offlineCacheDao(): OfflineCacheDao
}
