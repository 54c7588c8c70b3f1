/*
 * Runs device reads, inserts and deletes on background threads through AsyncTask subclasses that
 * share the DAO from DeviceDatabase, then hands read results to caller callbacks in onPostExecute
 * on the main thread. When each operation finishes, it calls dumpAllDevices, which starts another
 * task that reads every device just to log them. Inserts happen only while SharedPref reports
 * location listening, and a finished insert notifies the static updateListener shared by all
 * repository instances. Every public call returns at once, so results reach callers only through
 * callbacks.
 */
package com.taltetix.rhaconnect.database

import android.app.Application
import android.os.AsyncTask

import com.taltetix.rhaconnect.database.dao.DeviceDao
import com.taltetix.rhaconnect.database.entity.Device
import com.taltetix.rhaconnect.error.RhaError
import com.taltetix.rhaconnect.utils.SharedPref

import timber.log.Timber

class DeviceRepository(application: Application) {
    private val deviceDao = DeviceDatabase.getInstance(application).deviceDao()

    /**
     * The empty default callback lets a caller start a read only for its logging.
     */
    fun getAllDevices(callback: (List<Device>) -> Unit = {}) {
        Timber.d("Location: getAllDevices()")
        ReadAsyncTaskAll(deviceDao, callback) { text -> dumpAllDevices(text) }.execute()
    }

    fun getDeviceBySerialNumber(
        serialNumber: String,
        callback: (List<Device>) -> Unit
    ) {
        Timber.d("Location: DeviceRepository getDeviceBySerialNumber() $serialNumber")
        // The serial number travels as the task parameter, and the callback may get an empty list
        // or several matches.
        ReadAsyncTaskBySerialNumber(deviceDao, callback) { text -> dumpAllDevices(text) }.execute(
            serialNumber
        )
    }

    fun insert(device: Device) {
        Timber.d("Location: DeviceRepository Location insert device into DB$device")
        // Add a location to the database but only if the location listener is on.
        if (SharedPref.instance().getLocationListening(false)) {
            // With listening off (false is the default), the device is dropped without a log, an
            // error or a listener call.
            InsertAsyncTask(deviceDao, { text -> dumpAllDevices(text) }) { onDeviceAdded() }.execute(
                device
            )
        }
    }

    fun delete(device: Device, callback: (() -> Unit)? = null) {
        Timber.d("Location: DeviceRepository Delete device from DB$device")
        // With a null callback, only the dump logging follows the delete.
        DeleteAsyncTask(deviceDao, callback) { text -> dumpAllDevices(text) }.execute(
            device
        )
    }

    /**
     * The dump task never calls dumpAll itself, so dumping ends after one extra read and cannot
     * loop.
     */
    fun dumpAllDevices(text: String) {
        Timber.d("Location: $text: dumpAllDevices()")
        DumpAsyncTaskAll(deviceDao).execute()
    }

    //Interface for listening to location added events
    interface DeviceRepositoryListener {
        fun onLocationAdded()
    }

    /**
     * Goes through the companion listener, so every repository instance notifies the same object.
     */
    fun onDeviceAdded() {
        // Guard against null
        updateListener?.onLocationAdded()
    }

    companion object {
        /**
         * Set by outside code; while it is null, insert notifications are dropped.
         */
        var updateListener: DeviceRepositoryListener? = null
    }

    private class InsertAsyncTask(
        dao: DeviceDao,
        private val dumpAll: (String) -> Unit,
        private val onDeviceAdded: () -> Unit
    ) : AsyncTask<Device, Void?, Void?>() {
        private val mAsyncTaskDao: DeviceDao = dao
        private var location: Device? = null
        override fun doInBackground(vararg params: Device): Void? {
            location = params[0]
            // Needs execute to be given a device, because params[0] throws on an empty argument
            // list; the !! cannot fail, since location was just assigned.
            mAsyncTaskDao.insert(location!!)
            return null
        }

        override fun onPostExecute(result: Void?) {
            // Logs the table before telling the listener, both on the main thread.
            dumpAll("InsertAsyncTask")
            onDeviceAdded.invoke()
        }
    }

    private class DeleteAsyncTask(
        dao: DeviceDao,
        private val callback: (() -> Unit)? = null,
        private val dumpAll: (String) -> Unit
    ) :
        AsyncTask<Device, Void?, Void?>() {
        private val mAsyncTaskDao: DeviceDao = dao
        override fun onPreExecute() {
            super.onPreExecute()
            // Starts a dump from the main thread before the background delete begins.
            dumpAll("DeleteAsyncTask onPreExecute")
        }

        override fun doInBackground(vararg params: Device): Void? {
            if (params.firstOrNull() != null) {
                val serialNumber = params[0].serialNumber
                dumpAll("DeleteAsyncTask doInBackground delete record with serialNumber $serialNumber")
                // Deletion is keyed by serial number alone, not by the whole Device object.
                mAsyncTaskDao.delete(serialNumber)
            } else
                RhaError.handleError("DB.Failed to delete device from db as device is null")
            return null
        }

        override fun onPostExecute(result: Void?) {
            callback?.invoke()
            dumpAll("DeleteAsyncTask onPostExecute")
        }
    }

    private class ReadAsyncTaskBySerialNumber(
        dao: DeviceDao,
        private val callback: (List<Device>) -> Unit,
        private val dumpAll: (String) -> Unit
    ) :
        AsyncTask<String, Void?, List<Device>>() {
        private val mAsyncTaskDao: DeviceDao = dao
        private var serialNumber: String? = null
        override fun doInBackground(vararg params: String): List<Device> {
            // Kept only so onPostExecute can log which serial number was looked up.
            serialNumber = params[0]
            return mAsyncTaskDao.getDeviceBySerialNumber(params[0])
        }

        override fun onPostExecute(result: List<Device>) {
            Timber.d("Location: ReadAsyncTaskBySerialNumber $serialNumber")
            result.forEach {
                Timber.d("Location: Device $it")
            }

            // The caller gets the result before the follow-up dump is started.
            callback.invoke(result)
            dumpAll("ReadAsyncTaskBySerialNumber")
        }
    }

    private class ReadAsyncTaskAll(
        dao: DeviceDao,
        private val callback: (List<Device>) -> Unit,
        private val dumpAll: (String) -> Unit
    ) :
        AsyncTask<Void, Void?, List<Device>>() {
        private val mAsyncTaskDao: DeviceDao = dao
        override fun doInBackground(vararg params: Void): List<Device> {

            return mAsyncTaskDao.getAll()
        }

        override fun onPostExecute(result: List<Device>) {
            Timber.d("Location: Location: ReadAsyncTaskAll devices ${result.size}")
            result.forEach {
                Timber.d("Location:     Device $it")
            }
            callback.invoke(result)
            dumpAll("ReadAsyncTaskAll")
        }
    }

    /**
     * Only logs the full device list and returns nothing to any caller.
     */
    private class DumpAsyncTaskAll internal constructor(dao: DeviceDao) :
        AsyncTask<Void, Void?, List<Device>>() {
        private val mAsyncTaskDao: DeviceDao = dao
        override fun doInBackground(vararg params: Void): List<Device> {

            return mAsyncTaskDao.getAll()
        }

        override fun onPostExecute(result: List<Device>) {
            Timber.d("Location:     DumpAsyncTaskAll  devices ${result.size}")

            result.forEach {
                Timber.d("Location:         AsyncTask Device $it")
            }

        }
    }
}
