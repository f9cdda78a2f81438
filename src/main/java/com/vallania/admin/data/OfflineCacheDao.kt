/*
 * Reads, writes and deletes the five cached tables of LuminaDatabase through suspend Room queries.
 * Every per-owner query filters on the _owner e-mail column, so one user's rows stay apart from
 * another's in these reads and clears. List reads return the newest fetched_at first, and upserts
 * insert or update rows by the entity's primary key while leaving other rows alone.
 */
package com.vallania.admin.data

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

/**
 * Data-access object for the offline read cache.
 *
 * Per-owner reads and clears take the owner's e-mail; the `clearAll*`
 * methods wipe a whole table regardless of owner.
 */
@Dao
interface OfflineCacheDao {

    /**
     * An owner with no cached rows gets an empty list, not null.
     */
    @Query("SELECT * FROM cached_leads WHERE _owner = :ownerEmail ORDER BY fetched_at DESC")
    suspend fun getLeads(ownerEmail: String): List<CachedLeadEntity>

    @Query("SELECT * FROM cached_contacts WHERE _owner = :ownerEmail ORDER BY fetched_at DESC")
    suspend fun getContacts(ownerEmail: String): List<CachedContactEntity>

    /**
     * Rows matching an existing primary key are updated and the rest inserted; rows absent from
     * the list stay, so replacing the whole cached list needs clearLeads first.
     */
    @Upsert
    suspend fun upsertLeads(leads: List<CachedLeadEntity>)

    @Upsert
    suspend fun upsertContacts(contacts: List<CachedContactEntity>)

    /**
     * Deletes only this owner's leads; other owners' rows survive.
     */
    @Query("DELETE FROM cached_leads WHERE _owner = :ownerEmail")
    suspend fun clearLeads(ownerEmail: String)

    @Query("DELETE FROM cached_contacts WHERE _owner = :ownerEmail")
    suspend fun clearContacts(ownerEmail: String)

    // ── Lead detail ───────────────────────────────────────────────────────

    @Query("SELECT * FROM cached_lead_detail WHERE _owner = :ownerEmail AND lead_id = :leadId LIMIT 1")
    suspend fun getLeadDetail(ownerEmail: String, leadId: Int): CachedLeadDetailEntity?

    @Upsert
    suspend fun upsertLeadDetail(detail: CachedLeadDetailEntity)

    /**
     * Drops every cached detail of the owner, not just the detail for one lead id.
     */
    @Query("DELETE FROM cached_lead_detail WHERE _owner = :ownerEmail")
    suspend fun clearLeadDetails(ownerEmail: String)

    // ── Recent calls ──────────────────────────────────────────────────────

    @Query("SELECT * FROM cached_recent_calls WHERE _owner = :ownerEmail ORDER BY fetched_at DESC")
    suspend fun getRecentCalls(ownerEmail: String): List<CachedRecentCallEntity>

    @Upsert
    suspend fun upsertRecentCalls(calls: List<CachedRecentCallEntity>)

    @Query("DELETE FROM cached_recent_calls WHERE _owner = :ownerEmail")
    suspend fun clearRecentCalls(ownerEmail: String)

    // ── CRM stages ────────────────────────────────────────────────────────

    @Query("SELECT * FROM cached_crm_stages WHERE _owner = :ownerEmail ORDER BY fetched_at DESC")
    suspend fun getStages(ownerEmail: String): List<CachedCrmStageEntity>

    @Upsert
    suspend fun upsertStages(stages: List<CachedCrmStageEntity>)

    @Query("DELETE FROM cached_crm_stages WHERE _owner = :ownerEmail")
    suspend fun clearStages(ownerEmail: String)

    // ── Full wipe ─────────────────────────────────────────────────────────

    @Query("DELETE FROM cached_leads")
    suspend fun clearAllLeads()

    /**
     * Ignores _owner and empties the table for all users, unlike clearContacts.
     */
    @Query("DELETE FROM cached_contacts")
    suspend fun clearAllContacts()

    @Query("DELETE FROM cached_lead_detail")
    suspend fun clearAllLeadDetails()

    @Query("DELETE FROM cached_recent_calls")
    suspend fun clearAllRecentCalls()

    @Query("DELETE FROM cached_crm_stages")
    suspend fun clearAllStages()
}
