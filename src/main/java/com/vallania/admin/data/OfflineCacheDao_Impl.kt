/*
 * Implements OfflineCacheDao on a Room database, caching leads, lead details, CRM stages, contacts
 * and recent calls, each in its own table. Writes go through upsert adapters built once in init.
 * Reads and deletes prepare raw SQL, bind parameters, step through the rows and close the
 * statement in a finally block. Every call runs inside performSuspending: reads are read-only and
 * run without a transaction, and writes run in a write transaction. Per-owner methods filter on
 * ownerEmail, while the clearAll methods empty a whole table. The database handle and the five
 * adapters are the only state the methods share.
 */
package com.vallania.admin.data

import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class OfflineCacheDao_Impl(
  __db: RoomDatabase,
) : OfflineCacheDao {
  /**
   * Database handle shared by every method; each query and write passes it to performSuspending,
   * which supplies the connection that statements are prepared on.
   */
  private val db: RoomDatabase

  /**
   * Each upsert adapter pairs an insert and an update adapter: the insert is tried first, and on a
   * unique-key conflict the same row is updated instead, so upserting an existing key replaces its
   * values rather than adding a duplicate row.
   */
  private val __upsertAdapterOfCachedLeadEntity: EntityUpsertAdapter<CachedLeadEntity>

  /**
   * Used by upsertLeadDetail with one entity at a time, while the other four adapters receive
   * whole lists.
   */
  private val __upsertAdapterOfCachedLeadDetailEntity: EntityUpsertAdapter<CachedLeadDetailEntity>

  private val __upsertAdapterOfCachedCrmStageEntity: EntityUpsertAdapter<CachedCrmStageEntity>

  private val __upsertAdapterOfCachedContactEntity: EntityUpsertAdapter<CachedContactEntity>

  private val __upsertAdapterOfCachedRecentCallEntity: EntityUpsertAdapter<CachedRecentCallEntity>
  /**
   * Builds each upsert adapter once, so every write reuses the same insert/update pair. The fields
   * have no initializers, so each one must be assigned here before any method can run.
   */
  init {
    this.db = __db
    this.__upsertAdapterOfCachedLeadEntity = EntityUpsertAdapter<CachedLeadEntity>(
        CachedLeadInsertAdapter(), CachedLeadUpdateAdapter())
    this.__upsertAdapterOfCachedLeadDetailEntity =
        EntityUpsertAdapter<CachedLeadDetailEntity>(CachedLeadDetailInsertAdapter(),
        CachedLeadDetailUpdateAdapter())
    this.__upsertAdapterOfCachedCrmStageEntity =
        EntityUpsertAdapter<CachedCrmStageEntity>(CachedCrmStageInsertAdapter(),
        CachedCrmStageUpdateAdapter())
    this.__upsertAdapterOfCachedContactEntity =
        EntityUpsertAdapter<CachedContactEntity>(CachedContactInsertAdapter(),
        CachedContactUpdateAdapter())
    this.__upsertAdapterOfCachedRecentCallEntity =
        EntityUpsertAdapter<CachedRecentCallEntity>(CachedRecentCallInsertAdapter(),
        CachedRecentCallUpdateAdapter())
  }

  /**
   * Upserts the whole list in one write transaction, since performSuspending is called with
   * read-only false and transaction true. Rows whose key already exists are overwritten and new
   * keys are added. If any row throws, the transaction is rolled back and none of the list is
   * applied.
   */
  public override suspend fun upsertLeads(leads: List<CachedLeadEntity>): Unit = performSuspending(db, false, true) { _connection ->
    __upsertAdapterOfCachedLeadEntity.upsert(_connection, leads)
  }

  /**
   * Single-entity form of the same rule. One detail row is inserted, or is updated if its key
   * already exists, in its own write transaction.
   */
  public override suspend fun upsertLeadDetail(detail: CachedLeadDetailEntity): Unit = performSuspending(db, false, true) { _connection ->
    __upsertAdapterOfCachedLeadDetailEntity.upsert(_connection, detail)
  }

  /**
   * Stages are stored as given, and getStages sorts them by sequence when reading, so the order of
   * this list has no effect on what callers later read.
   */
  public override suspend fun upsertStages(stages: List<CachedCrmStageEntity>): Unit = performSuspending(db, false, true) { _connection ->
    __upsertAdapterOfCachedCrmStageEntity.upsert(_connection, stages)
  }

  /**
   * Same write path as upsertLeads: one transaction for the whole list, and an existing key is
   * overwritten rather than duplicated.
   */
  public override suspend fun upsertContacts(contacts: List<CachedContactEntity>): Unit = performSuspending(db, false, true) { _connection ->
    __upsertAdapterOfCachedContactEntity.upsert(_connection, contacts)
  }

  /**
   * Calls are upserted as a batch. getRecentCalls later orders them by updatedAt, so that value
   * decides where a replaced call appears.
   */
  public override suspend fun upsertRecentCalls(calls: List<CachedRecentCallEntity>): Unit = performSuspending(db, false, true) { _connection ->
    __upsertAdapterOfCachedRecentCallEntity.upsert(_connection, calls)
  }

  /**
   * Returns every cached lead for one owner. The SQL has no ORDER BY, so row order is unspecified.
   * An owner with no rows gets an empty list rather than null.
   */
  public override suspend fun getLeads(ownerEmail: String): List<CachedLeadEntity> {
    val _sql: String = "SELECT * FROM cached_crm_leads WHERE ownerEmail = ?"
    // Read-only and outside a transaction, the pattern every getter here follows.
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // SQLite parameter indexes start at 1, so index 1 fills the only placeholder in the WHERE
        // clause.
        _stmt.bindText(_argIndex, ownerEmail)
        // Column positions are resolved by name once, before the loop, so the column order of
        // SELECT * does not matter. A column missing from the table throws here, before any row is
        // read.
        val _columnIndexOfOwnerEmail: Int = getColumnIndexOrThrow(_stmt, "ownerEmail")
        val _columnIndexOfLeadId: Int = getColumnIndexOrThrow(_stmt, "leadId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfContactName: Int = getColumnIndexOrThrow(_stmt, "contactName")
        val _columnIndexOfCompanyName: Int = getColumnIndexOrThrow(_stmt, "companyName")
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfNormalizedPhone: Int = getColumnIndexOrThrow(_stmt, "normalizedPhone")
        val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
        val _columnIndexOfStageId: Int = getColumnIndexOrThrow(_stmt, "stageId")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfExpectedRevenue: Int = getColumnIndexOrThrow(_stmt, "expectedRevenue")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _result: MutableList<CachedLeadEntity> = mutableListOf()
        // step() moves to the next row and returns false after the last one. When no rows match,
        // the loop body never runs and the empty list is returned.
        while (_stmt.step()) {
          val _item: CachedLeadEntity
          val _tmpOwnerEmail: String
          _tmpOwnerEmail = _stmt.getText(_columnIndexOfOwnerEmail)
          val _tmpLeadId: Int
          // The integer column is read as a 64-bit Long and narrowed with toInt(), which keeps
          // only the low 32 bits. A stored 4294967297 would come back as 1.
          _tmpLeadId = _stmt.getLong(_columnIndexOfLeadId).toInt()
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpContactName: String
          _tmpContactName = _stmt.getText(_columnIndexOfContactName)
          val _tmpCompanyName: String
          _tmpCompanyName = _stmt.getText(_columnIndexOfCompanyName)
          val _tmpPhone: String
          _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          val _tmpNormalizedPhone: String
          _tmpNormalizedPhone = _stmt.getText(_columnIndexOfNormalizedPhone)
          val _tmpEmail: String
          _tmpEmail = _stmt.getText(_columnIndexOfEmail)
          // stageId is the only nullable column in a lead. isNull is checked before reading, so a
          // SQL NULL becomes Kotlin null instead of being read as a number.
          val _tmpStageId: Int?
          if (_stmt.isNull(_columnIndexOfStageId)) {
            _tmpStageId = null
          } else {
            _tmpStageId = _stmt.getLong(_columnIndexOfStageId).toInt()
          }
          val _tmpPriority: Int
          _tmpPriority = _stmt.getLong(_columnIndexOfPriority).toInt()
          val _tmpExpectedRevenue: Double
          _tmpExpectedRevenue = _stmt.getDouble(_columnIndexOfExpectedRevenue)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          // Arguments are positional and must follow the order of CachedLeadEntity's constructor.
          // Swapping two adjacent String values here would still compile but would put data in the
          // wrong fields.
          _item = CachedLeadEntity(_tmpOwnerEmail,_tmpLeadId,_tmpTitle,_tmpContactName,_tmpCompanyName,_tmpPhone,_tmpNormalizedPhone,_tmpEmail,_tmpStageId,_tmpPriority,_tmpExpectedRevenue,_tmpUpdatedAt,_tmpPayload)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when binding, a column lookup or
        // a row read throws.
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one lead's detail by owner and lead id, and returns null when no row matches both.
   */
  public override suspend fun getLeadDetail(ownerEmail: String, leadId: Int): CachedLeadDetailEntity? {
    // LIMIT 1 caps the result at one row, so a single step() below is enough to read it.
    val _sql: String = "SELECT * FROM cached_crm_lead_details WHERE ownerEmail = ? AND leadId = ? LIMIT 1"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerEmail)
        // The second placeholder takes the lead id, bound as a Long; widening from Int loses
        // nothing.
        _argIndex = 2
        _stmt.bindLong(_argIndex, leadId.toLong())
        val _columnIndexOfOwnerEmail: Int = getColumnIndexOrThrow(_stmt, "ownerEmail")
        val _columnIndexOfLeadId: Int = getColumnIndexOrThrow(_stmt, "leadId")
        val _columnIndexOfLeadPayload: Int = getColumnIndexOrThrow(_stmt, "leadPayload")
        val _columnIndexOfNotesPayload: Int = getColumnIndexOrThrow(_stmt, "notesPayload")
        val _columnIndexOfActivitiesPayload: Int = getColumnIndexOrThrow(_stmt, "activitiesPayload")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: CachedLeadDetailEntity?
        if (_stmt.step()) {
          val _tmpOwnerEmail: String
          _tmpOwnerEmail = _stmt.getText(_columnIndexOfOwnerEmail)
          val _tmpLeadId: Int
          _tmpLeadId = _stmt.getLong(_columnIndexOfLeadId).toInt()
          val _tmpLeadPayload: String
          _tmpLeadPayload = _stmt.getText(_columnIndexOfLeadPayload)
          val _tmpNotesPayload: String
          _tmpNotesPayload = _stmt.getText(_columnIndexOfNotesPayload)
          val _tmpActivitiesPayload: String
          _tmpActivitiesPayload = _stmt.getText(_columnIndexOfActivitiesPayload)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = CachedLeadDetailEntity(_tmpOwnerEmail,_tmpLeadId,_tmpLeadPayload,_tmpNotesPayload,_tmpActivitiesPayload,_tmpUpdatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns one owner's stages ordered by sequence, lowest first. For example, stored sequences 3,
   * 1, 2 come back as 1, 2, 3. Rows with equal sequence have no defined order among themselves.
   */
  public override suspend fun getStages(ownerEmail: String): List<CachedCrmStageEntity> {
    val _sql: String = "SELECT * FROM cached_crm_stages WHERE ownerEmail = ? ORDER BY sequence ASC"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerEmail)
        val _columnIndexOfOwnerEmail: Int = getColumnIndexOrThrow(_stmt, "ownerEmail")
        val _columnIndexOfStageId: Int = getColumnIndexOrThrow(_stmt, "stageId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfSequence: Int = getColumnIndexOrThrow(_stmt, "sequence")
        val _columnIndexOfColor: Int = getColumnIndexOrThrow(_stmt, "color")
        val _result: MutableList<CachedCrmStageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CachedCrmStageEntity
          val _tmpOwnerEmail: String
          _tmpOwnerEmail = _stmt.getText(_columnIndexOfOwnerEmail)
          val _tmpStageId: Int
          _tmpStageId = _stmt.getLong(_columnIndexOfStageId).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpSequence: Int
          // Sequence is narrowed from Long to Int the same way as the ids, so only its low 32 bits
          // survive.
          _tmpSequence = _stmt.getLong(_columnIndexOfSequence).toInt()
          val _tmpColor: String
          _tmpColor = _stmt.getText(_columnIndexOfColor)
          _item = CachedCrmStageEntity(_tmpOwnerEmail,_tmpStageId,_tmpName,_tmpSequence,_tmpColor)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns all cached contacts for one owner, in unspecified order because the SQL has no ORDER
   * BY. No match yields an empty list.
   */
  public override suspend fun getContacts(ownerEmail: String): List<CachedContactEntity> {
    val _sql: String = "SELECT * FROM cached_crm_contacts WHERE ownerEmail = ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerEmail)
        val _columnIndexOfOwnerEmail: Int = getColumnIndexOrThrow(_stmt, "ownerEmail")
        val _columnIndexOfContactId: Int = getColumnIndexOrThrow(_stmt, "contactId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCompanyName: Int = getColumnIndexOrThrow(_stmt, "companyName")
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfNormalizedPhone: Int = getColumnIndexOrThrow(_stmt, "normalizedPhone")
        val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _result: MutableList<CachedContactEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CachedContactEntity
          val _tmpOwnerEmail: String
          _tmpOwnerEmail = _stmt.getText(_columnIndexOfOwnerEmail)
          val _tmpContactId: Int
          _tmpContactId = _stmt.getLong(_columnIndexOfContactId).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCompanyName: String
          _tmpCompanyName = _stmt.getText(_columnIndexOfCompanyName)
          val _tmpPhone: String
          _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          val _tmpNormalizedPhone: String
          _tmpNormalizedPhone = _stmt.getText(_columnIndexOfNormalizedPhone)
          val _tmpEmail: String
          _tmpEmail = _stmt.getText(_columnIndexOfEmail)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          // Positional mapping again; the argument order must match CachedContactEntity's
          // constructor parameters exactly.
          _item = CachedContactEntity(_tmpOwnerEmail,_tmpContactId,_tmpName,_tmpCompanyName,_tmpPhone,_tmpNormalizedPhone,_tmpEmail,_tmpUpdatedAt,_tmpPayload)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Newest first by the numeric updatedAt: rows with updatedAt 200 and 100 come back in that
   * order. createdAt is read as text and plays no part in the sort.
   */
  public override suspend fun getRecentCalls(ownerEmail: String): List<CachedRecentCallEntity> {
    val _sql: String = "SELECT * FROM cached_recent_calls WHERE ownerEmail = ? ORDER BY updatedAt DESC"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerEmail)
        val _columnIndexOfOwnerEmail: Int = getColumnIndexOrThrow(_stmt, "ownerEmail")
        val _columnIndexOfCallSid: Int = getColumnIndexOrThrow(_stmt, "callSid")
        val _columnIndexOfFromNumber: Int = getColumnIndexOrThrow(_stmt, "fromNumber")
        val _columnIndexOfToNumber: Int = getColumnIndexOrThrow(_stmt, "toNumber")
        val _columnIndexOfNormalizedPhone: Int = getColumnIndexOrThrow(_stmt, "normalizedPhone")
        val _columnIndexOfDirection: Int = getColumnIndexOrThrow(_stmt, "direction")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _result: MutableList<CachedRecentCallEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CachedRecentCallEntity
          val _tmpOwnerEmail: String
          _tmpOwnerEmail = _stmt.getText(_columnIndexOfOwnerEmail)
          val _tmpCallSid: String
          _tmpCallSid = _stmt.getText(_columnIndexOfCallSid)
          val _tmpFromNumber: String
          _tmpFromNumber = _stmt.getText(_columnIndexOfFromNumber)
          val _tmpToNumber: String
          _tmpToNumber = _stmt.getText(_columnIndexOfToNumber)
          val _tmpNormalizedPhone: String
          _tmpNormalizedPhone = _stmt.getText(_columnIndexOfNormalizedPhone)
          val _tmpDirection: String
          _tmpDirection = _stmt.getText(_columnIndexOfDirection)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpDurationSeconds: Int
          // The duration is narrowed to Int with toInt(), keeping only the low 32 bits of the
          // stored value.
          _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds).toInt()
          val _tmpCreatedAt: String
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          // Eleven positional arguments, several of them adjacent Strings, so their order must
          // match CachedRecentCallEntity's constructor.
          _item = CachedRecentCallEntity(_tmpOwnerEmail,_tmpCallSid,_tmpFromNumber,_tmpToNumber,_tmpNormalizedPhone,_tmpDirection,_tmpStatus,_tmpDurationSeconds,_tmpCreatedAt,_tmpUpdatedAt,_tmpPayload)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes only this owner's leads. Rows in cached_crm_lead_details are untouched;
   * clearLeadDetails removes those separately.
   */
  public override suspend fun clearLeads(ownerEmail: String) {
    val _sql: String = "DELETE FROM cached_crm_leads WHERE ownerEmail = ?"
    // Runs as a write in a transaction. One step() executes the DELETE, and if no rows match it
    // simply removes nothing.
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerEmail)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes this owner's lead details only. Other owners' rows and the owner's summary leads in
   * cached_crm_leads remain.
   */
  public override suspend fun clearLeadDetails(ownerEmail: String) {
    val _sql: String = "DELETE FROM cached_crm_lead_details WHERE ownerEmail = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerEmail)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes this owner's stages, so getStages returns an empty list for them until stages are
   * upserted again.
   */
  public override suspend fun clearStages(ownerEmail: String) {
    val _sql: String = "DELETE FROM cached_crm_stages WHERE ownerEmail = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerEmail)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the given owner's cached contacts with the same bind, step and close sequence as the
   * other clear methods.
   */
  public override suspend fun clearContacts(ownerEmail: String) {
    val _sql: String = "DELETE FROM cached_crm_contacts WHERE ownerEmail = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerEmail)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the given owner's recent calls; rows belonging to other owners stay in the table.
   */
  public override suspend fun clearRecentCalls(ownerEmail: String) {
    val _sql: String = "DELETE FROM cached_recent_calls WHERE ownerEmail = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerEmail)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Empties the whole leads table for every owner. The SQL has no placeholder, so nothing is bound
   * before step().
   */
  public override suspend fun clearAllLeads() {
    val _sql: String = "DELETE FROM cached_crm_leads"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Clears lead details for all owners in one DELETE inside a write transaction.
   */
  public override suspend fun clearAllLeadDetails() {
    val _sql: String = "DELETE FROM cached_crm_lead_details"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Clears stages for every owner; afterwards getStages returns an empty list for any owner.
   */
  public override suspend fun clearAllStages() {
    val _sql: String = "DELETE FROM cached_crm_stages"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every cached contact regardless of ownerEmail.
   */
  public override suspend fun clearAllContacts() {
    val _sql: String = "DELETE FROM cached_crm_contacts"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every cached recent call regardless of owner, again with one step() and a close in
   * finally.
   */
  public override suspend fun clearAllRecentCalls() {
    val _sql: String = "DELETE FROM cached_recent_calls"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The list is empty because every column maps directly to String, Int, Int?, Long or Double,
     * so no type converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
