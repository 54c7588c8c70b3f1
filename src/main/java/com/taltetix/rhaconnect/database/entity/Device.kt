/*
 * Defines a Room table named "Device" with one row per device, keyed by serial number, holding its
 * name, product id, and an epoch date plus latitude and longitude for each of a left and a right
 * side. @Parcelize makes rows passable between Android components as Parcelables. The companion's
 * constants supply the column names used by the annotations, and toString turns the product id
 * into a readable label.
 */
package com.taltetix.rhaconnect.database.entity

import android.os.Parcelable
import androidx.annotation.NonNull
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.taltetix.rhaconnect.devices.RhaDeviceType
import kotlinx.android.parcel.Parcelize

@Parcelize
@Entity(tableName = "Device")
data class Device(
    /** Primary key */
    @ColumnInfo(name = COL_SERIAL_NUMBER) @PrimaryKey @NonNull var serialNumber: String,
    @ColumnInfo(name = COL_DEVICE_NAME) @NonNull var deviceName: String,
    @ColumnInfo(name = COL_DEVICE_PRODID) var deviceProdId: String,
    @ColumnInfo(name = COL_LEFT_DATE) var leftDate: Long,
    @ColumnInfo(name = COL_LEFT_LAT) var leftLat: Double,
    @ColumnInfo(name = COL_LEFT_LON) var leftLon: Double,
    @ColumnInfo(name = COL_RIGHT_DATE) var rightDate: Long,
    @ColumnInfo(name = COL_RIGHT_LAT) var rightLat: Double,
    @ColumnInfo(name = COL_RIGHT_LON) var rightLon: Double
) : Parcelable {
    /**
     * Builds a one-line summary; for example, leftLat 51.5 prints as "Left Lat 51.500000", since
     * %3.6f always gives six decimals, and the default locale may change the decimal separator.
     */
    override fun toString(): String {
        var device = "Unknown"
        // Kotlin == compares string contents, so a prodId matching none of the three types leaves
        // the label "Unknown".
        if (deviceProdId == RhaDeviceType.DEVICE_BELL.prodId) {
            device = "Bell"
        } else if (deviceProdId == RhaDeviceType.DEVICE_KELVIN.prodId) {
            device = "Kelvin"
        } else if (deviceProdId == RhaDeviceType.DEVICE_MAXWELL.prodId) {
            device = "Maxwell"
        }
        return ("Device: " + device + ", "
                + serialNumber + ", "
                + deviceName + ", "
                + String.format("Left epoch date %d, ", leftDate)
                + String.format("Left Lat %3.6f, ", leftLat)
                + String.format("Left Lon %3.6f, ", leftLon)
                + String.format("Right epoch date %d, ", rightDate)
                + String.format("Right Lat %3.6f, ", rightLat)
                + String.format("Right Lon %3.6f ", rightLon)
                )
    }

    /**
     * Changing any constant here renames a stored column, so existing databases would need a Room
     * migration.
     */
    companion object {
        const val COL_SERIAL_NUMBER:String = "device_serial_number"
        const val COL_DEVICE_NAME:String = "device_name"
        const val COL_DEVICE_PRODID:String = "device_prodid"
        /**
         * This name, like COL_RIGHT_DATE, contains a space, so hand-written SQL must quote it.
         */
        const val COL_LEFT_DATE:String = "left date"
        const val COL_LEFT_LAT:String = "left_latitude"
        const val COL_LEFT_LON:String = "left_longitude"
        const val COL_RIGHT_DATE:String = "right date"
        const val COL_RIGHT_LAT:String = "right_latitude"
        const val COL_RIGHT_LON:String = "right_longitude"
    }
}
