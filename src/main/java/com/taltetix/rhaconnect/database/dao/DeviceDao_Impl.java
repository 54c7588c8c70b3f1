/*
 * Stores and reads Device rows in a SQLite table named Device through Room, mapping each row's
 * nine columns to and from the Device constructor and getters. Writes use two reusable statements
 * built once in the constructor: an insert-or-replace for whole devices and a delete keyed on
 * serial number, each run in its own transaction. The five read methods share one shape. They bind
 * their string filters, with null becoming SQL NULL, run a SELECT *, look up column indexes by
 * name, and build one Device per row into a list that is empty when nothing matches.
 */
package com.taltetix.rhaconnect.database.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.taltetix.rhaconnect.database.entity.Device;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DeviceDao_Impl implements DeviceDao {
  // Database handle shared by the two statement helpers below and by every query; it supplies the
  // transactions and the cursors.
  private final RoomDatabase __db;

  // Holds the insert SQL and the binding of a Device's getters to its nine placeholders; the same
  // adapter serves every insert call.
  private final EntityInsertionAdapter<Device> __insertionAdapterOfDevice;

  // Reusable delete statement; it is acquired before binding and released after the transaction so
  // later calls can use it again.
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  public DeviceDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDevice = new EntityInsertionAdapter<Device>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means that a row colliding with an existing row on a unique or primary-key
        // column first removes that row, so storing a device that is already present updates it
        // instead of failing. Column names with spaces, such as left date, need the backquotes
        // used here.
        return "INSERT OR REPLACE INTO `Device` (`device_serial_number`,`device_name`,`device_prodid`,`left date`,`left_latitude`,`left_longitude`,`right date`,`right_latitude`,`right_longitude`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      // Placeholder numbers follow the column order in the INSERT above, 1 to 9; changing one list
      // without the other stores values in the wrong columns.
      @Override
      public void bind(SupportSQLiteStatement stmt, Device value) {
        // The three text fields may be null and are then bound as SQL NULL; for example a device
        // with serial A1 and no name binds A1 at 1 and NULL at 2.
        if (value.getSerialNumber() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getSerialNumber());
        }
        if (value.getDeviceName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getDeviceName());
        }
        if (value.getDeviceProdId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getDeviceProdId());
        }
        // Dates are bound as 64-bit integers and coordinates as doubles; these primitives have no
        // null case, so every stored row gets a value in all six of these columns.
        stmt.bindLong(4, value.getLeftDate());
        stmt.bindDouble(5, value.getLeftLat());
        stmt.bindDouble(6, value.getLeftLon());
        stmt.bindLong(7, value.getRightDate());
        stmt.bindDouble(8, value.getRightLat());
        stmt.bindDouble(9, value.getRightLon());
      }
    };
    // Shared delete statement whose single placeholder takes the serial number bound in delete.
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "Delete from Device where device_serial_number= ?";
        return _query;
      }
    };
  }

  // Inserts or replaces one device inside a transaction, so a failure during the insert leaves the
  // table unchanged.
  @Override
  public void insert(final Device device) {
    // Throws if a suspending (coroutine) transaction is open on this database, since this blocking
    // call must not run inside one.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The adapter acquires its statement, binds the device through bind above, executes the
      // insert and releases the statement.
      __insertionAdapterOfDevice.insert(device);
      // Without this mark, endTransaction rolls the insert back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Removes every row whose serial number equals sn, inside a transaction; zero matching rows is
  // not an error.
  @Override
  public void delete(final String sn) {
    __db.assertNotSuspendingTransaction();
    // The statement is bound before the transaction begins; the transaction end and the release
    // both sit in the finally below, so they run even when the update throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    int _argIndex = 1;
    // A null sn binds SQL NULL, and because device_serial_number = NULL is never true in SQL, the
    // call then deletes nothing.
    if (sn == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, sn);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Hands the statement back so the next delete can reuse it instead of preparing a new one.
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  // Reads every device; the query has no ORDER BY, so callers get no guaranteed order.
  @Override
  public List<Device> getAll() {
    final String _sql = "SELECT * FROM Device";
    // Takes a query object sized for zero arguments from Room's shared pool; it must go back
    // through release in the finally below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // Runs the query with no cancellation signal and without first copying the cursor's rows into
    // memory.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are found by name rather than position, so SELECT * works whatever the table's
      // column order; a missing column makes this throw before any row is read.
      final int _cursorIndexOfSerialNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "device_serial_number");
      final int _cursorIndexOfDeviceName = CursorUtil.getColumnIndexOrThrow(_cursor, "device_name");
      final int _cursorIndexOfDeviceProdId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_prodid");
      final int _cursorIndexOfLeftDate = CursorUtil.getColumnIndexOrThrow(_cursor, "left date");
      final int _cursorIndexOfLeftLat = CursorUtil.getColumnIndexOrThrow(_cursor, "left_latitude");
      final int _cursorIndexOfLeftLon = CursorUtil.getColumnIndexOrThrow(_cursor, "left_longitude");
      final int _cursorIndexOfRightDate = CursorUtil.getColumnIndexOrThrow(_cursor, "right date");
      final int _cursorIndexOfRightLat = CursorUtil.getColumnIndexOrThrow(_cursor, "right_latitude");
      final int _cursorIndexOfRightLon = CursorUtil.getColumnIndexOrThrow(_cursor, "right_longitude");
      // Sized from the row count; with no rows the loop never runs and an empty list, not null, is
      // returned.
      final List<Device> _result = new ArrayList<Device>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Device _item;
        final String _tmpSerialNumber;
        _tmpSerialNumber = _cursor.getString(_cursorIndexOfSerialNumber);
        final String _tmpDeviceName;
        _tmpDeviceName = _cursor.getString(_cursorIndexOfDeviceName);
        final String _tmpDeviceProdId;
        _tmpDeviceProdId = _cursor.getString(_cursorIndexOfDeviceProdId);
        final long _tmpLeftDate;
        _tmpLeftDate = _cursor.getLong(_cursorIndexOfLeftDate);
        final double _tmpLeftLat;
        _tmpLeftLat = _cursor.getDouble(_cursorIndexOfLeftLat);
        final double _tmpLeftLon;
        _tmpLeftLon = _cursor.getDouble(_cursorIndexOfLeftLon);
        final long _tmpRightDate;
        _tmpRightDate = _cursor.getLong(_cursorIndexOfRightDate);
        final double _tmpRightLat;
        _tmpRightLat = _cursor.getDouble(_cursorIndexOfRightLat);
        final double _tmpRightLon;
        _tmpRightLon = _cursor.getDouble(_cursorIndexOfRightLon);
        // Arguments must follow the constructor's order: serial, name, product id, then left date,
        // latitude and longitude, then the same three for the right side.
        _item = new Device(_tmpSerialNumber,_tmpDeviceName,_tmpDeviceProdId,_tmpLeftDate,_tmpLeftLat,_tmpLeftLon,_tmpRightDate,_tmpRightLat,_tmpRightLon);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the pooled query happen even when reading a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  // Same row-to-Device mapping as getAll, limited to rows whose device_name equals name; a list is
  // returned because nothing in this query stops several rows from sharing a name.
  @Override
  public List<Device> getDeviceByName(final String name) {
    final String _sql = "SELECT * FROM Device WHERE device_name = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Binding null gives device_name = NULL, which SQL never treats as true, so a null name
    // returns an empty list rather than the rows that have no name.
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfSerialNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "device_serial_number");
      final int _cursorIndexOfDeviceName = CursorUtil.getColumnIndexOrThrow(_cursor, "device_name");
      final int _cursorIndexOfDeviceProdId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_prodid");
      final int _cursorIndexOfLeftDate = CursorUtil.getColumnIndexOrThrow(_cursor, "left date");
      final int _cursorIndexOfLeftLat = CursorUtil.getColumnIndexOrThrow(_cursor, "left_latitude");
      final int _cursorIndexOfLeftLon = CursorUtil.getColumnIndexOrThrow(_cursor, "left_longitude");
      final int _cursorIndexOfRightDate = CursorUtil.getColumnIndexOrThrow(_cursor, "right date");
      final int _cursorIndexOfRightLat = CursorUtil.getColumnIndexOrThrow(_cursor, "right_latitude");
      final int _cursorIndexOfRightLon = CursorUtil.getColumnIndexOrThrow(_cursor, "right_longitude");
      final List<Device> _result = new ArrayList<Device>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Device _item;
        final String _tmpSerialNumber;
        _tmpSerialNumber = _cursor.getString(_cursorIndexOfSerialNumber);
        final String _tmpDeviceName;
        _tmpDeviceName = _cursor.getString(_cursorIndexOfDeviceName);
        final String _tmpDeviceProdId;
        _tmpDeviceProdId = _cursor.getString(_cursorIndexOfDeviceProdId);
        final long _tmpLeftDate;
        _tmpLeftDate = _cursor.getLong(_cursorIndexOfLeftDate);
        final double _tmpLeftLat;
        _tmpLeftLat = _cursor.getDouble(_cursorIndexOfLeftLat);
        final double _tmpLeftLon;
        _tmpLeftLon = _cursor.getDouble(_cursorIndexOfLeftLon);
        final long _tmpRightDate;
        _tmpRightDate = _cursor.getLong(_cursorIndexOfRightDate);
        final double _tmpRightLat;
        _tmpRightLat = _cursor.getDouble(_cursorIndexOfRightLat);
        final double _tmpRightLon;
        _tmpRightLon = _cursor.getDouble(_cursorIndexOfRightLon);
        _item = new Device(_tmpSerialNumber,_tmpDeviceName,_tmpDeviceProdId,_tmpLeftDate,_tmpLeftLat,_tmpLeftLon,_tmpRightDate,_tmpRightLat,_tmpRightLon);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the matching rows as a list, so a caller that expects one device must check for an
  // empty list before taking the first element.
  @Override
  public List<Device> getDeviceBySerialNumber(final String sn) {
    final String _sql = "SELECT * FROM Device WHERE device_serial_number = ?";
    // The SQL has one placeholder, so the pooled query is acquired with an argument count of one.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (sn == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, sn);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfSerialNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "device_serial_number");
      final int _cursorIndexOfDeviceName = CursorUtil.getColumnIndexOrThrow(_cursor, "device_name");
      final int _cursorIndexOfDeviceProdId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_prodid");
      final int _cursorIndexOfLeftDate = CursorUtil.getColumnIndexOrThrow(_cursor, "left date");
      final int _cursorIndexOfLeftLat = CursorUtil.getColumnIndexOrThrow(_cursor, "left_latitude");
      final int _cursorIndexOfLeftLon = CursorUtil.getColumnIndexOrThrow(_cursor, "left_longitude");
      final int _cursorIndexOfRightDate = CursorUtil.getColumnIndexOrThrow(_cursor, "right date");
      final int _cursorIndexOfRightLat = CursorUtil.getColumnIndexOrThrow(_cursor, "right_latitude");
      final int _cursorIndexOfRightLon = CursorUtil.getColumnIndexOrThrow(_cursor, "right_longitude");
      final List<Device> _result = new ArrayList<Device>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Device _item;
        final String _tmpSerialNumber;
        _tmpSerialNumber = _cursor.getString(_cursorIndexOfSerialNumber);
        final String _tmpDeviceName;
        _tmpDeviceName = _cursor.getString(_cursorIndexOfDeviceName);
        final String _tmpDeviceProdId;
        _tmpDeviceProdId = _cursor.getString(_cursorIndexOfDeviceProdId);
        final long _tmpLeftDate;
        _tmpLeftDate = _cursor.getLong(_cursorIndexOfLeftDate);
        final double _tmpLeftLat;
        _tmpLeftLat = _cursor.getDouble(_cursorIndexOfLeftLat);
        final double _tmpLeftLon;
        _tmpLeftLon = _cursor.getDouble(_cursorIndexOfLeftLon);
        final long _tmpRightDate;
        _tmpRightDate = _cursor.getLong(_cursorIndexOfRightDate);
        final double _tmpRightLat;
        _tmpRightLat = _cursor.getDouble(_cursorIndexOfRightLat);
        final double _tmpRightLon;
        _tmpRightLon = _cursor.getDouble(_cursorIndexOfRightLon);
        _item = new Device(_tmpSerialNumber,_tmpDeviceName,_tmpDeviceProdId,_tmpLeftDate,_tmpLeftLat,_tmpLeftLon,_tmpRightDate,_tmpRightLat,_tmpRightLon);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Filters on device_prodid; a null prodId binds NULL and so yields an empty list, for the same
  // reason as in getDeviceByName.
  @Override
  public List<Device> getDeviceByType(final String prodId) {
    final String _sql = "SELECT * FROM Device WHERE device_prodid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (prodId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, prodId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfSerialNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "device_serial_number");
      final int _cursorIndexOfDeviceName = CursorUtil.getColumnIndexOrThrow(_cursor, "device_name");
      final int _cursorIndexOfDeviceProdId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_prodid");
      final int _cursorIndexOfLeftDate = CursorUtil.getColumnIndexOrThrow(_cursor, "left date");
      final int _cursorIndexOfLeftLat = CursorUtil.getColumnIndexOrThrow(_cursor, "left_latitude");
      final int _cursorIndexOfLeftLon = CursorUtil.getColumnIndexOrThrow(_cursor, "left_longitude");
      final int _cursorIndexOfRightDate = CursorUtil.getColumnIndexOrThrow(_cursor, "right date");
      final int _cursorIndexOfRightLat = CursorUtil.getColumnIndexOrThrow(_cursor, "right_latitude");
      final int _cursorIndexOfRightLon = CursorUtil.getColumnIndexOrThrow(_cursor, "right_longitude");
      final List<Device> _result = new ArrayList<Device>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Device _item;
        final String _tmpSerialNumber;
        _tmpSerialNumber = _cursor.getString(_cursorIndexOfSerialNumber);
        final String _tmpDeviceName;
        _tmpDeviceName = _cursor.getString(_cursorIndexOfDeviceName);
        final String _tmpDeviceProdId;
        _tmpDeviceProdId = _cursor.getString(_cursorIndexOfDeviceProdId);
        final long _tmpLeftDate;
        _tmpLeftDate = _cursor.getLong(_cursorIndexOfLeftDate);
        final double _tmpLeftLat;
        _tmpLeftLat = _cursor.getDouble(_cursorIndexOfLeftLat);
        final double _tmpLeftLon;
        _tmpLeftLon = _cursor.getDouble(_cursorIndexOfLeftLon);
        final long _tmpRightDate;
        _tmpRightDate = _cursor.getLong(_cursorIndexOfRightDate);
        final double _tmpRightLat;
        _tmpRightLat = _cursor.getDouble(_cursorIndexOfRightLat);
        final double _tmpRightLon;
        _tmpRightLon = _cursor.getDouble(_cursorIndexOfRightLon);
        _item = new Device(_tmpSerialNumber,_tmpDeviceName,_tmpDeviceProdId,_tmpLeftDate,_tmpLeftLat,_tmpLeftLon,_tmpRightDate,_tmpRightLat,_tmpRightLon);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Both conditions must hold, and each argument is bound on its own, so a null in either one
  // makes the result empty; for example name Hub with prodId null binds Hub at 1 and NULL at 2 and
  // matches no row.
  @Override
  public List<Device> getDeviceTypeByNameAndTytpe(final String name, final String prodId) {
    final String _sql = "SELECT * FROM Device WHERE device_name = ? AND device_prodid = ?";
    // The argument count of two must equal the number of question marks in the SQL above.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    // The index moves to the second placeholder, the one after AND; bind order must match the
    // order of the question marks in the SQL.
    _argIndex = 2;
    if (prodId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, prodId);
    }
    // Checked after binding but before the query runs, so a call made from inside a suspending
    // transaction throws without opening a cursor.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfSerialNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "device_serial_number");
      final int _cursorIndexOfDeviceName = CursorUtil.getColumnIndexOrThrow(_cursor, "device_name");
      final int _cursorIndexOfDeviceProdId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_prodid");
      final int _cursorIndexOfLeftDate = CursorUtil.getColumnIndexOrThrow(_cursor, "left date");
      final int _cursorIndexOfLeftLat = CursorUtil.getColumnIndexOrThrow(_cursor, "left_latitude");
      final int _cursorIndexOfLeftLon = CursorUtil.getColumnIndexOrThrow(_cursor, "left_longitude");
      final int _cursorIndexOfRightDate = CursorUtil.getColumnIndexOrThrow(_cursor, "right date");
      final int _cursorIndexOfRightLat = CursorUtil.getColumnIndexOrThrow(_cursor, "right_latitude");
      final int _cursorIndexOfRightLon = CursorUtil.getColumnIndexOrThrow(_cursor, "right_longitude");
      final List<Device> _result = new ArrayList<Device>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Device _item;
        final String _tmpSerialNumber;
        _tmpSerialNumber = _cursor.getString(_cursorIndexOfSerialNumber);
        final String _tmpDeviceName;
        _tmpDeviceName = _cursor.getString(_cursorIndexOfDeviceName);
        final String _tmpDeviceProdId;
        _tmpDeviceProdId = _cursor.getString(_cursorIndexOfDeviceProdId);
        final long _tmpLeftDate;
        _tmpLeftDate = _cursor.getLong(_cursorIndexOfLeftDate);
        final double _tmpLeftLat;
        _tmpLeftLat = _cursor.getDouble(_cursorIndexOfLeftLat);
        final double _tmpLeftLon;
        _tmpLeftLon = _cursor.getDouble(_cursorIndexOfLeftLon);
        final long _tmpRightDate;
        _tmpRightDate = _cursor.getLong(_cursorIndexOfRightDate);
        final double _tmpRightLat;
        _tmpRightLat = _cursor.getDouble(_cursorIndexOfRightLat);
        final double _tmpRightLon;
        _tmpRightLon = _cursor.getDouble(_cursorIndexOfRightLon);
        _item = new Device(_tmpSerialNumber,_tmpDeviceName,_tmpDeviceProdId,_tmpLeftDate,_tmpLeftLat,_tmpLeftLon,_tmpRightDate,_tmpRightLat,_tmpRightLon);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
