/*
 * Defines the Room database for an offline cache of CRM leads, lead details, pipeline stages,
 * contacts and recent calls, each row keyed by the owner's email plus a per-record id. On first
 * open, `createAllTables` builds five tables, their indexes and the room_master_table row. On
 * every open, `onValidateSchema` compares each live table against a hard-coded description and
 * stops at the first table that differs. `createInvalidationTracker` and `clearAllTables` name the
 * same five tables, so observers and wipes cover the same set. All data access goes through one
 * lazily built `OfflineCacheDao_Impl` that shares this database instance.
 */
package com.vallania.admin.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION"])
public class LuminaDatabase_Impl : LuminaDatabase() {
  /**
   * Built on the first `offlineCacheDao()` call and then reused. Kotlin's default `lazy` is
   * synchronized, so concurrent first calls still get a single DAO bound to this database.
   */
  private val _offlineCacheDao: Lazy<OfflineCacheDao> = lazy {
    OfflineCacheDao_Impl(this)
  }

  /**
   * Returns the delegate Room calls while opening the file: create, validate, migrate and open
   * hooks all run on the connection it passes in.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Schema version 1 with two hash strings. The first hash is also the value written into
    // room_master_table by createAllTables, so the two literals must stay identical.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1,
        "0fe922806126049c9851ba690c5e49b6", "0de22e829072c1e62eb82e5a0eb60f17") {
      // Every table's primary key is (ownerEmail, record id), so the same lead id cached under two
      // owners is stored as two separate rows. Each table also gets non-unique indexes on
      // ownerEmail and on its update or ordering column. The lead, contact and call tables
      // additionally index normalizedPhone. IF NOT EXISTS makes a repeated run harmless.
      public override fun createAllTables(connection: SQLiteConnection) {
        // stageId is the only nullable column in the whole schema. A lead with no stage is stored
        // as NULL rather than as a sentinel id. The full record is kept in `payload` beside the
        // indexed summary columns.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `cached_crm_leads` (`ownerEmail` TEXT NOT NULL, `leadId` INTEGER NOT NULL, `title` TEXT NOT NULL, `contactName` TEXT NOT NULL, `companyName` TEXT NOT NULL, `phone` TEXT NOT NULL, `normalizedPhone` TEXT NOT NULL, `email` TEXT NOT NULL, `stageId` INTEGER, `priority` INTEGER NOT NULL, `expectedRevenue` REAL NOT NULL, `updatedAt` INTEGER NOT NULL, `payload` TEXT NOT NULL, PRIMARY KEY(`ownerEmail`, `leadId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_cached_crm_leads_ownerEmail` ON `cached_crm_leads` (`ownerEmail`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_cached_crm_leads_normalizedPhone` ON `cached_crm_leads` (`normalizedPhone`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_cached_crm_leads_updatedAt` ON `cached_crm_leads` (`updatedAt`)")
        // Detail rows hold three separate text blobs for the lead, its notes and its activities.
        // They share the (ownerEmail, leadId) key shape with cached_crm_leads, but no foreign key
        // links the two tables.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `cached_crm_lead_details` (`ownerEmail` TEXT NOT NULL, `leadId` INTEGER NOT NULL, `leadPayload` TEXT NOT NULL, `notesPayload` TEXT NOT NULL, `activitiesPayload` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`ownerEmail`, `leadId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_cached_crm_lead_details_ownerEmail` ON `cached_crm_lead_details` (`ownerEmail`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_cached_crm_lead_details_updatedAt` ON `cached_crm_lead_details` (`updatedAt`)")
        // The index on `sequence` supports ordering stages. `color` is stored as text, not as a
        // number.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `cached_crm_stages` (`ownerEmail` TEXT NOT NULL, `stageId` INTEGER NOT NULL, `name` TEXT NOT NULL, `sequence` INTEGER NOT NULL, `color` TEXT NOT NULL, PRIMARY KEY(`ownerEmail`, `stageId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_cached_crm_stages_ownerEmail` ON `cached_crm_stages` (`ownerEmail`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_cached_crm_stages_sequence` ON `cached_crm_stages` (`sequence`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `cached_crm_contacts` (`ownerEmail` TEXT NOT NULL, `contactId` INTEGER NOT NULL, `name` TEXT NOT NULL, `companyName` TEXT NOT NULL, `phone` TEXT NOT NULL, `normalizedPhone` TEXT NOT NULL, `email` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, `payload` TEXT NOT NULL, PRIMARY KEY(`ownerEmail`, `contactId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_cached_crm_contacts_ownerEmail` ON `cached_crm_contacts` (`ownerEmail`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_cached_crm_contacts_normalizedPhone` ON `cached_crm_contacts` (`normalizedPhone`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_cached_crm_contacts_updatedAt` ON `cached_crm_contacts` (`updatedAt`)")
        // Calls are keyed by the text callSid, not an integer. `createdAt` is TEXT while
        // `updatedAt` is INTEGER, so the two timestamps are compared and sorted differently.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `cached_recent_calls` (`ownerEmail` TEXT NOT NULL, `callSid` TEXT NOT NULL, `fromNumber` TEXT NOT NULL, `toNumber` TEXT NOT NULL, `normalizedPhone` TEXT NOT NULL, `direction` TEXT NOT NULL, `status` TEXT NOT NULL, `durationSeconds` INTEGER NOT NULL, `createdAt` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, `payload` TEXT NOT NULL, PRIMARY KEY(`ownerEmail`, `callSid`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_cached_recent_calls_ownerEmail` ON `cached_recent_calls` (`ownerEmail`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_cached_recent_calls_normalizedPhone` ON `cached_recent_calls` (`normalizedPhone`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_cached_recent_calls_updatedAt` ON `cached_recent_calls` (`updatedAt`)")
        // room_master_table is created here but is not in dropAllTables, so a drop-and-recreate
        // keeps the table. The INSERT OR REPLACE then overwrites its single row with the current
        // hash.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '0fe922806126049c9851ba690c5e49b6')")
      }

      // Drops only the five data tables, in creation order. There are no foreign keys, so the
      // order of the DROP statements does not matter.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `cached_crm_leads`")
        connection.execSQL("DROP TABLE IF EXISTS `cached_crm_lead_details`")
        connection.execSQL("DROP TABLE IF EXISTS `cached_crm_stages`")
        connection.execSQL("DROP TABLE IF EXISTS `cached_crm_contacts`")
        connection.execSQL("DROP TABLE IF EXISTS `cached_recent_calls`")
      }

      // No seed data or extra work runs after the tables are first created.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Registers the invalidation tracker on each opened connection, so writes to the tracked
      // tables can notify observers.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Removes FTS sync triggers before any migration runs. This schema declares no FTS tables,
      // so there is normally nothing to drop.
      public override fun onPreMigrate(connection: SQLiteConnection): Unit {
        dropFtsSyncTriggers(connection)
      }

      // No work runs after a migration completes.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // For each table it builds the expected TableInfo, reads the live one with `read`, and
      // compares them with equals. It returns failure at the first mismatch, checking in the order
      // leads, details, stages, contacts, calls. Later tables are not checked once one fails, and
      // success is returned only if all five match.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsCachedCrmLeads: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Column arguments are name, declared type, not-null flag, primary-key position and
        // default value. Positions 1 and 2 give the key order (ownerEmail, leadId), and 0 means
        // the column is not in the key. Swapping the positions would no longer match the live
        // table.
        _columnsCachedCrmLeads.put("ownerEmail", TableInfo.Column("ownerEmail", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedCrmLeads.put("leadId", TableInfo.Column("leadId", "INTEGER", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedCrmLeads.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedCrmLeads.put("contactName", TableInfo.Column("contactName", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedCrmLeads.put("companyName", TableInfo.Column("companyName", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedCrmLeads.put("phone", TableInfo.Column("phone", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedCrmLeads.put("normalizedPhone", TableInfo.Column("normalizedPhone", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedCrmLeads.put("email", TableInfo.Column("email", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // not-null is false here, mirroring the nullable `stageId` in the CREATE statement. Making
        // either side NOT NULL without the other fails validation.
        _columnsCachedCrmLeads.put("stageId", TableInfo.Column("stageId", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedCrmLeads.put("priority", TableInfo.Column("priority", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedCrmLeads.put("expectedRevenue", TableInfo.Column("expectedRevenue", "REAL",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedCrmLeads.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedCrmLeads.put("payload", TableInfo.Column("payload", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // Left empty because the DDL declares no foreign keys. Adding a foreign key to the table
        // without adding it here would make the comparison fail.
        val _foreignKeysCachedCrmLeads: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCachedCrmLeads: MutableSet<TableInfo.Index> = mutableSetOf()
        // Index arguments are name, unique flag, column list and sort order. Each must match the
        // CREATE INDEX statement exactly, including the name.
        _indicesCachedCrmLeads.add(TableInfo.Index("index_cached_crm_leads_ownerEmail", false,
            listOf("ownerEmail"), listOf("ASC")))
        _indicesCachedCrmLeads.add(TableInfo.Index("index_cached_crm_leads_normalizedPhone", false,
            listOf("normalizedPhone"), listOf("ASC")))
        _indicesCachedCrmLeads.add(TableInfo.Index("index_cached_crm_leads_updatedAt", false,
            listOf("updatedAt"), listOf("ASC")))
        val _infoCachedCrmLeads: TableInfo = TableInfo("cached_crm_leads", _columnsCachedCrmLeads,
            _foreignKeysCachedCrmLeads, _indicesCachedCrmLeads)
        // `read` describes the table as it currently exists on disk, and equals compares that
        // description field by field with the expected one.
        val _existingCachedCrmLeads: TableInfo = read(connection, "cached_crm_leads")
        if (!_infoCachedCrmLeads.equals(_existingCachedCrmLeads)) {
          // The failure message names the table, the entity class it maps to, and both
          // descriptions, so a mismatch can be diagnosed from the message alone.
          return RoomOpenDelegate.ValidationResult(false, """
              |cached_crm_leads(com.vallania.admin.data.CachedLeadEntity).
              | Expected:
              |${_infoCachedCrmLeads}
              | Found:
              |${_existingCachedCrmLeads}
              """.trimMargin())
        }
        // Same check for the detail table: six columns with the same two-part key and two indexes.
        val _columnsCachedCrmLeadDetails: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCachedCrmLeadDetails.put("ownerEmail", TableInfo.Column("ownerEmail", "TEXT", true,
            1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedCrmLeadDetails.put("leadId", TableInfo.Column("leadId", "INTEGER", true, 2,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedCrmLeadDetails.put("leadPayload", TableInfo.Column("leadPayload", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedCrmLeadDetails.put("notesPayload", TableInfo.Column("notesPayload", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedCrmLeadDetails.put("activitiesPayload", TableInfo.Column("activitiesPayload",
            "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedCrmLeadDetails.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCachedCrmLeadDetails: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCachedCrmLeadDetails: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesCachedCrmLeadDetails.add(TableInfo.Index("index_cached_crm_lead_details_ownerEmail",
            false, listOf("ownerEmail"), listOf("ASC")))
        _indicesCachedCrmLeadDetails.add(TableInfo.Index("index_cached_crm_lead_details_updatedAt",
            false, listOf("updatedAt"), listOf("ASC")))
        val _infoCachedCrmLeadDetails: TableInfo = TableInfo("cached_crm_lead_details",
            _columnsCachedCrmLeadDetails, _foreignKeysCachedCrmLeadDetails,
            _indicesCachedCrmLeadDetails)
        // Compares the live detail table with the expected shape; it runs only if the leads table
        // already matched.
        val _existingCachedCrmLeadDetails: TableInfo = read(connection, "cached_crm_lead_details")
        if (!_infoCachedCrmLeadDetails.equals(_existingCachedCrmLeadDetails)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |cached_crm_lead_details(com.vallania.admin.data.CachedLeadDetailEntity).
              | Expected:
              |${_infoCachedCrmLeadDetails}
              | Found:
              |${_existingCachedCrmLeadDetails}
              """.trimMargin())
        }
        // Stage table: key (ownerEmail, stageId) and indexes on ownerEmail and sequence. There is
        // no updatedAt column here, unlike the other four tables.
        val _columnsCachedCrmStages: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCachedCrmStages.put("ownerEmail", TableInfo.Column("ownerEmail", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedCrmStages.put("stageId", TableInfo.Column("stageId", "INTEGER", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedCrmStages.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedCrmStages.put("sequence", TableInfo.Column("sequence", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedCrmStages.put("color", TableInfo.Column("color", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCachedCrmStages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCachedCrmStages: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesCachedCrmStages.add(TableInfo.Index("index_cached_crm_stages_ownerEmail", false,
            listOf("ownerEmail"), listOf("ASC")))
        _indicesCachedCrmStages.add(TableInfo.Index("index_cached_crm_stages_sequence", false,
            listOf("sequence"), listOf("ASC")))
        val _infoCachedCrmStages: TableInfo = TableInfo("cached_crm_stages", _columnsCachedCrmStages,
            _foreignKeysCachedCrmStages, _indicesCachedCrmStages)
        // Compares the live stage table with the expected shape; any difference returns failure
        // before contacts are checked.
        val _existingCachedCrmStages: TableInfo = read(connection, "cached_crm_stages")
        if (!_infoCachedCrmStages.equals(_existingCachedCrmStages)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |cached_crm_stages(com.vallania.admin.data.CachedCrmStageEntity).
              | Expected:
              |${_infoCachedCrmStages}
              | Found:
              |${_existingCachedCrmStages}
              """.trimMargin())
        }
        // Contact table: key (ownerEmail, contactId) and the same three indexes as the leads
        // table.
        val _columnsCachedCrmContacts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCachedCrmContacts.put("ownerEmail", TableInfo.Column("ownerEmail", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedCrmContacts.put("contactId", TableInfo.Column("contactId", "INTEGER", true, 2,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedCrmContacts.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedCrmContacts.put("companyName", TableInfo.Column("companyName", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedCrmContacts.put("phone", TableInfo.Column("phone", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedCrmContacts.put("normalizedPhone", TableInfo.Column("normalizedPhone", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedCrmContacts.put("email", TableInfo.Column("email", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedCrmContacts.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedCrmContacts.put("payload", TableInfo.Column("payload", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCachedCrmContacts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCachedCrmContacts: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesCachedCrmContacts.add(TableInfo.Index("index_cached_crm_contacts_ownerEmail", false,
            listOf("ownerEmail"), listOf("ASC")))
        _indicesCachedCrmContacts.add(TableInfo.Index("index_cached_crm_contacts_normalizedPhone",
            false, listOf("normalizedPhone"), listOf("ASC")))
        _indicesCachedCrmContacts.add(TableInfo.Index("index_cached_crm_contacts_updatedAt", false,
            listOf("updatedAt"), listOf("ASC")))
        val _infoCachedCrmContacts: TableInfo = TableInfo("cached_crm_contacts",
            _columnsCachedCrmContacts, _foreignKeysCachedCrmContacts, _indicesCachedCrmContacts)
        // Compares the live contact table with the expected shape; any difference returns failure
        // before calls are checked.
        val _existingCachedCrmContacts: TableInfo = read(connection, "cached_crm_contacts")
        if (!_infoCachedCrmContacts.equals(_existingCachedCrmContacts)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |cached_crm_contacts(com.vallania.admin.data.CachedContactEntity).
              | Expected:
              |${_infoCachedCrmContacts}
              | Found:
              |${_existingCachedCrmContacts}
              """.trimMargin())
        }
        // Call table: the second key column is the TEXT callSid at position 2.
        val _columnsCachedRecentCalls: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCachedRecentCalls.put("ownerEmail", TableInfo.Column("ownerEmail", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedRecentCalls.put("callSid", TableInfo.Column("callSid", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedRecentCalls.put("fromNumber", TableInfo.Column("fromNumber", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedRecentCalls.put("toNumber", TableInfo.Column("toNumber", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedRecentCalls.put("normalizedPhone", TableInfo.Column("normalizedPhone", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedRecentCalls.put("direction", TableInfo.Column("direction", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedRecentCalls.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedRecentCalls.put("durationSeconds", TableInfo.Column("durationSeconds",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Declared TEXT to match the DDL, even though `updatedAt` in the same table is INTEGER.
        _columnsCachedRecentCalls.put("createdAt", TableInfo.Column("createdAt", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedRecentCalls.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedRecentCalls.put("payload", TableInfo.Column("payload", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCachedRecentCalls: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCachedRecentCalls: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesCachedRecentCalls.add(TableInfo.Index("index_cached_recent_calls_ownerEmail", false,
            listOf("ownerEmail"), listOf("ASC")))
        _indicesCachedRecentCalls.add(TableInfo.Index("index_cached_recent_calls_normalizedPhone",
            false, listOf("normalizedPhone"), listOf("ASC")))
        _indicesCachedRecentCalls.add(TableInfo.Index("index_cached_recent_calls_updatedAt", false,
            listOf("updatedAt"), listOf("ASC")))
        val _infoCachedRecentCalls: TableInfo = TableInfo("cached_recent_calls",
            _columnsCachedRecentCalls, _foreignKeysCachedRecentCalls, _indicesCachedRecentCalls)
        // Compares the live call table with the expected shape; this is the last table checked.
        val _existingCachedRecentCalls: TableInfo = read(connection, "cached_recent_calls")
        if (!_infoCachedRecentCalls.equals(_existingCachedRecentCalls)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |cached_recent_calls(com.vallania.admin.data.CachedRecentCallEntity).
              | Expected:
              |${_infoCachedRecentCalls}
              | Found:
              |${_existingCachedRecentCalls}
              """.trimMargin())
        }
        // Reached only after all five tables compare equal, so a null message means success.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Both maps are empty: there are no FTS shadow tables and no views to expand. The trailing names
   * are the tables whose writes the tracker reports. A new table missing from this list would not
   * notify observers.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "cached_crm_leads",
        "cached_crm_lead_details", "cached_crm_stages", "cached_crm_contacts", "cached_recent_calls")
  }

  /**
   * Empties the same five tables. The leading false is the foreign-key flag of performClear, and
   * none of these tables declares a foreign key.
   */
  public override fun clearAllTables() {
    super.performClear(false, "cached_crm_leads", "cached_crm_lead_details", "cached_crm_stages",
        "cached_crm_contacts", "cached_recent_calls")
  }

  /**
   * Maps the single DAO interface to the type converter classes its implementation reports
   * needing, so the database can check that they are supplied.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(OfflineCacheDao::class, OfflineCacheDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns an empty set: no auto-migration specs are declared.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list: no auto-migrations are defined. Any schema change beyond version 1
   * needs a migration supplied elsewhere.
   */
  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Every call returns the same lazily built DAO instance.
   */
  public override fun offlineCacheDao(): OfflineCacheDao = _offlineCacheDao.value
}
