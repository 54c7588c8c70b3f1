/*
 * Declares the reads and writes on the Device table; Room runs each query synchronously on the
 * calling thread, and every lookup returns a list that is empty rather than null when nothing
 * matches.
 */
package com.taltetix.rhaconnect.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.taltetix.rhaconnect.database.entity.Device

@Dao
interface DeviceDao {
    /**
     * device_serial_number is the primary key, so inserting a device with a known serial number
     * overwrites the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(device: Device)

    @Query("Delete from Device where device_serial_number= :sn")
    fun delete(sn: String)

    @Query("SELECT * FROM Device")
    fun getAll(): List<Device>

    @Query("SELECT * FROM Device WHERE device_name = :name")
    fun getDeviceByName(name: String): List<Device>

    @Query("SELECT * FROM Device WHERE device_serial_number = :sn")
    fun getDeviceBySerialNumber(sn: String): List<Device>

    @Query("SELECT * FROM Device WHERE device_prodid = :prodId")
    fun getDeviceByType(prodId: String): List<Device>

    @Query("SELECT * FROM Device WHERE device_name = :name AND device_prodid = :prodId")
    fun getDeviceTypeByNameAndTytpe(name: String, prodId: String): List<Device>
}
