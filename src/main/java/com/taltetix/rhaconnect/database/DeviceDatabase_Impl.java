/*
 * Supplies the concrete Room wiring for DeviceDatabase: the open helper that creates, validates
 * and drops the Device table, the invalidation tracker, table clearing and the DAO. Room calls
 * createOpenHelper and createInvalidationTracker while building the database; the RoomOpenHelper
 * delegate then runs on first creation, on every open and around migrations. The CREATE TABLE, the
 * column map in onValidateSchema and the identity hash describe one schema, so a change to one
 * must be made in all three.
 */
package com.taltetix.rhaconnect.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomMasterTable;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.taltetix.rhaconnect.database.dao.DeviceDao;
import com.taltetix.rhaconnect.database.dao.DeviceDao_Impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * The implementation Room.databaseBuilder looks up for DeviceDatabase, written by hand beside the checked-in
 * DeviceDao_Impl (no annotation processor runs). The identity hash is the MD5 of the CREATE TABLE of Device.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DeviceDatabase_Impl extends DeviceDatabase {
  private static final String IDENTITY_HASH = "0b907219b0fe9735436838c70b5d643e";

  // Created on first use by deviceDao and then reused; volatile so other threads see the finished
  // object.
  private volatile DeviceDao _deviceDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 1 is the schema version this helper creates and expects; it matches the version declared
    // on DeviceDatabase.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The columns `left date` and `right date` contain spaces and need the backquotes; their
        // names must match the validation map exactly.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Device` (`device_serial_number` TEXT NOT NULL, `device_name` TEXT NOT NULL, `device_prodid` TEXT NOT NULL, `left date` INTEGER NOT NULL, `left_latitude` REAL NOT NULL, `left_longitude` REAL NOT NULL, `right date` INTEGER NOT NULL, `right_latitude` REAL NOT NULL, `right_longitude` REAL NOT NULL, PRIMARY KEY(`device_serial_number`))");
        _db.execSQL(RoomMasterTable.CREATE_QUERY);
        // Records the identity hash so that later opens can compare it with IDENTITY_HASH and
        // detect a schema that differs from this code.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(?, ?)", new Object[]{Integer.parseInt(RoomMasterTable.DEFAULT_ID), IDENTITY_HASH});
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `Device`");
        // Callbacks registered on the builder are told once the table is gone, so they can react
        // to the lost data.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set first so the database is usable by the time the tracker and the
        // registered callbacks run.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes full-text-search sync triggers before migrating; the schema has no FTS tables,
        // so there is normally nothing to drop.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsDevice = new HashMap<String, TableInfo.Column>(9);
        // Arguments are name, type, not-null, primary key position and default; position 1 marks
        // device_serial_number as the key, 0 marks every other column as non-key.
        _columnsDevice.put("device_serial_number", new TableInfo.Column("device_serial_number", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevice.put("device_name", new TableInfo.Column("device_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevice.put("device_prodid", new TableInfo.Column("device_prodid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevice.put("left date", new TableInfo.Column("left date", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevice.put("left_latitude", new TableInfo.Column("left_latitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevice.put("left_longitude", new TableInfo.Column("left_longitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevice.put("right date", new TableInfo.Column("right date", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevice.put("right_latitude", new TableInfo.Column("right_latitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevice.put("right_longitude", new TableInfo.Column("right_longitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDevice = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDevice = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDevice = new TableInfo("Device", _columnsDevice, _foreignKeysDevice, _indicesDevice);
        final TableInfo _existingDevice = TableInfo.read(_db, "Device");
        // Any difference in columns, types, nullability or key order fails the check;
        // RoomOpenHelper then refuses to open the database and reports the expected and found
        // tables.
        if (! _infoDevice.equals(_existingDevice)) {
          return new RoomOpenHelper.ValidationResult(false, "Device(com.taltetix.rhaconnect.database.entity.Device).\n"
                  + " Expected:\n" + _infoDevice + "\n"
                  + " Found:\n" + _existingDevice);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, IDENTITY_HASH, IDENTITY_HASH);
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only the Device table is observed; there are no FTS shadow tables and no views to map.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Device");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `Device`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped while a caller still holds an
      // outer one.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public DeviceDao deviceDao() {
    // Double-checked creation: one DeviceDao_Impl per database, built under the database's monitor
    // only when missing.
    if (_deviceDao != null) {
      return _deviceDao;
    } else {
      synchronized(this) {
        if(_deviceDao == null) {
          _deviceDao = new DeviceDao_Impl(this);
        }
        return _deviceDao;
      }
    }
  }
}
