/*
 * Declares the Room database over the single Device table and lazily builds one shared instance
 * backed by the file device_database.
 */
package com.taltetix.rhaconnect.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.taltetix.rhaconnect.database.dao.DeviceDao
import com.taltetix.rhaconnect.database.entity.Device

@Database(entities = [Device::class], version = 1, exportSchema = false)
abstract class DeviceDatabase : RoomDatabase() {
    abstract fun deviceDao(): DeviceDao

    companion object {
        @Volatile
        private var instance: DeviceDatabase? = null

        /**
         * The volatile read skips locking once the instance is built; the second check under the
         * lock stops two racing threads from each building a database.
         */
        fun getInstance(context: Context): DeviceDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(context.applicationContext, DeviceDatabase::class.java, "device_database")
                    .build().also { instance = it }
            }
    }
}
