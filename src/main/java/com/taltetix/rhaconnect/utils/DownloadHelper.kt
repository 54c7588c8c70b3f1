package com.taltetix.rhaconnect.utils

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Handler
import com.amazonaws.auth.BasicAWSCredentials
import com.amazonaws.mobile.client.AWSMobileClient
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.amazonaws.services.s3.AmazonS3Client
import com.google.firebase.storage.FileDownloadTask
import com.taltetix.rhaconnect.BuildConfig
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.activities.settings.firmware.FirmwareDownloadFileEvent
import com.taltetix.rhaconnect.controls.RHADialog
import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.devices.RhaDeviceType
import com.taltetix.rhaconnect.error.RhaError
import com.taltetix.rhaconnect.event.AppManifestDownloadEvent
import com.taltetix.rhaconnect.event.ProductManifestDownloadedEvent
import org.greenrobot.eventbus.EventBus
import timber.log.Timber
import unnamed.Secrets
import java.io.File
import java.io.FileNotFoundException
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * Provides convenience methods to download various files from firebase
 * Primarily this holds methods for firmware and voice prompt downloads
 */

object DownloadHelper {

    const val VOICE_PROMPT_DIR = "voiceprompt"
    const val APP_VERSION_ALL_DIR = "all"
    const val FIRMWARE_FILE_EXTENSION_STRING = ".bin"
    const val START_TIME_KEY = "START_TIME"

    const val ENABLE_SKIP_APP_VERSION_CHECK = "enableTestSkipAppVersionCheck"
    const val ENABLE_FORCE_UPDATE = "enableTestForceUpdates"
    const val ENABLE_VIRTUAL_DEVICES = "enableVirtualDevices"
    const val INVALIDATE_PRODUCT_MANIFESTS = "invalidateProductManifest"
    const val VERSION_FLAG_OFF = 0

    var latestBellFirmwareVersion = ""
    var latestKelvinFirmwareVersion = ""
    var minAppVersion: String = ""
    var appManifest = AppManifest()
    var productManifest = ProductsManifest()
    var cachedFilePath: String = ""
    var firmwareProgress: Double = 0.0

    internal var isFirmwareDownloadPaused = false
    internal val firmwareTimeoutHandler = Handler()
    internal var isVoicePromptDownloadPaused = false
    internal val voicePromptTimeoutHandler = Handler()
    var restOfWorldFirmwareDownloadReference: FileDownloadTask? = null
    private var restOfWorldVoicePromptDownloadReference: FileDownloadTask? = null
    private var chinaFirmwareTransferUtility: TransferUtility? = null
    var chinaFirmwareDownloadObserver: TransferObserver? = null
    private var chinaVoicePromptTransferUtility: TransferUtility? = null
    private var chinaVoicePromptDownloadObserver: TransferObserver? = null

    /**
     * Calls necessary one-time init functions at startup
     */
    fun initStartup() {
        Tracking.mapContentSelection()
        Tracking.mapScreenNames()
    }

    /**
     * Downloads latest app versions json
     *
     * @param callback   default: an empty function with no parameters, returns Unit
     */
    fun getAppManifestJson(callback: () -> Unit = {}) {
        if (isAppChinaBuild()) {
            getAppVersionJsonChina(callback)
        } else {
            getAppVersionJsonRestOfWorld(callback)
        }
    }

    /**
     * Downloads latest app versions json for non-china users, using Firebase
     *
     * @param callback  A callback will be executed in;
     *                  success: the downloaded manifest is parsed
     *                  failed or timed out: the cached manifest file is used, if it exists
     *
     */
    private fun getAppVersionJsonRestOfWorld(callback: () -> Unit) {
        val handlerStarted = Ref.BooleanRef()
        val remoteMessage = (getBaseDirectoryString() +
                "/config/" +
                "rhaconnect/" +
                "1.0.0/" +
                getVersionNumber() +
                "/rhaconnect-" +
                "manifest-" +
                "android-" +
                "1.0.0.json")

        Timber.d("Manifest: Firebase Path = $remoteMessage")
        firebaseStorage()?.reference
            ?.child(remoteMessage)
            ?.getBytes(1048576L)
            ?.addOnSuccessListener(RestOfWorldAppVersionSuccess(handlerStarted, callback))
            ?.addOnFailureListener(RestOfWorldAppVersionFailure(handlerStarted, callback))
        firmwareTimeoutHandler.postDelayed(RestOfWorldAppVersionTimeout(handlerStarted, callback), 5000L)
    }

    /**
     * Downloads latest app versions json for china users, using AWS
     *
     * @param callback  A callback will be executed in;
     *                  success: the downloaded manifest is parsed
     *                  failed: the cached manifest file is used, if it exists
     *
     */
    private fun getAppVersionJsonChina(callback: () -> Unit) {
        if (Secrets.awsAccessKey != null && Secrets.awsAccessSecretKey != null) {
            val awsCredentials = BasicAWSCredentials(URLDecoder.decode(Secrets.awsAccessKey,"UTF-8"),
                URLDecoder.decode(Secrets.awsAccessSecretKey, "UTF-8"))
            val transferUtility =
                TransferUtility.builder()
                    .context(appContext())
                    .s3Client(s3Client(awsCredentials))
                    .awsConfiguration(AWSMobileClient.getInstance().configuration)
                    .build()

            val remoteMessage = (getBaseDirectoryString() +
                    "/config/" +
                    "rhaconnect/" +
                    "1.0.0/" +
                    getVersionNumber() +
                    "/rhaconnect-manifest" +
                    "-android-" +
                    "1.0.0.json")
            val handlerStarted = Ref.BooleanRef()

            val outputFile = File.createTempFile("rhaconnect-manifest-android",
                ".json")
            transferUtility.download("rha-mobile-ch", remoteMessage, outputFile)
                .setTransferListener(ChinaAppVersionListener(handlerStarted, outputFile, callback))
            firmwareTimeoutHandler.postDelayed(ChinaAppVersionTimeout(handlerStarted, callback), 5000L)
        } else {
            firmwareTimeoutHandler.removeCallbacksAndMessages(null)
            alternativeAppVersion()
            callback()
        }
    }

    /**
     * Uses a cached version of app version json for those users not connected to the internet or having version json check failure
     *
     */
    internal fun alternativeAppVersion() {
        val jsonFileIsAvailable = doesCachedFileExist("rhaconnect-manifest-android")
        if (jsonFileIsAvailable) {
            try {
                Timber.d("Manifest: Reading cached version")
                val cachedFile = getCachedFile("rhaconnect-manifest-android")
                val cachedFileString = cachedFile.readText().replace("\n", "").replace("\t", "")
                changeAppVersions(cachedFileString)
            } catch (e: SecurityException) {
                Tracking.logException(message = e.message ?: "", throwable = e)
            } catch (e: Exception) {
                Tracking.logException(message = e.message ?: "", throwable = e)
            }
        }
    }

    /**
     * When app versions json check becomes available, this method is called and version data is changed
     *
     */
    internal fun changeAppVersions(jsonString: String) {
        getJsonObject(jsonString, AppManifest::class.java)?.let {
            appManifest = it
            DeviceData.androidPlayStoreVersion = it.androidPlayStoreVersion
            EventBus.getDefault().post(AppManifestDownloadEvent())
        }
    }

    /**
     * Downloads latest product versions json
     *
     * @param callback   default: an empty function with no parameters, returns Unit
     */
    fun getProductManifestJson(callback: () -> Unit = {}) {
        if (isAppChinaBuild()) {
            getProductVersionJsonChina(callback)
        } else {
            getProductVersionJsonRestOfWorld(callback)
        }
    }

    /**
     * Downloads latest product version json for non-china users, using Firebase
     *
     * @param callback  A callback will be executed in;
     *                  success: the downloaded manifest is parsed and the latest firmware versions are updated
     *                  failed or timed out: the cached manifest file is used, or the one bundled with the apk
     */
    private fun getProductVersionJsonRestOfWorld(callback: () -> Unit) {
        val handlerStarted = Ref.BooleanRef()

        val productName = getLatestFirmwareFromAppManifest()?.let {
            it
        } ?: run {
            Tracking.logException(message = "Product name couldn't be matched while downloading product json")
            RhaError.handleError("Dld. Unable to download Product version", RhaError.ErrorType.SOFT, 0)
            callback()
            return
        }

        val remoteMessage = (getBaseDirectoryString() +
                "/products/" +
                "${DeviceData.deviceType?.prodName ?: ""}/" +
                "$productName/" +
                "${DeviceData.deviceType?.prodName ?: ""}-" +
                "manifest-" +
                "1.0.0.json")

        Timber.d("Manifest: Firebase Path = $remoteMessage")
        firebaseStorage()?.reference
            ?.child(remoteMessage)
            ?.getBytes(1048576L)
            ?.addOnSuccessListener(RestOfWorldProductVersionSuccessListener(handlerStarted, callback))
            ?.addOnFailureListener(RestOfWorldProductVersionFailureListener(handlerStarted, callback))
        firmwareTimeoutHandler.postDelayed(RestOfWorldProductVersionTimeoutRunnable(handlerStarted, callback), 5000L)
    }

    /**
     * Downloads latest product version json for china users, using AWS
     *
     * @param callback  A callback will be executed in;
     *                  success: the downloaded manifest is parsed and the latest firmware versions are updated
     *                  failed: the cached manifest file is used, or the one bundled with the apk
     */
    private fun getProductVersionJsonChina(callback: () -> Unit) {
        if (Secrets.awsAccessKey != null && Secrets.awsAccessSecretKey != null) {
            val awsCredentials = BasicAWSCredentials(URLDecoder.decode(Secrets.awsAccessKey,"UTF-8"),
                URLDecoder.decode(Secrets.awsAccessSecretKey, "UTF-8"))
            val transferUtility =
                TransferUtility.builder()
                    .context(appContext())
                    .s3Client(s3Client(awsCredentials))
                    .awsConfiguration(AWSMobileClient.getInstance().configuration)
                    .build()

            val productName = getLatestFirmwareFromAppManifest()?.let {
                it
            } ?: run {
                Tracking.logException(message = "Product name couldn't be matched while downloading product manifest")
                RhaError.handleError("Dld. Unable to download Product version", RhaError.ErrorType.SOFT, 0)
                callback()
                return
            }

            val remoteMessage = (getBaseDirectoryString() +
                    "/products/" +
                    "${DeviceData.deviceType?.prodName ?: ""}/" +
                    "$productName/" +
                    "${DeviceData.deviceType?.prodName ?: ""}-" +
                    "manifest-" +
                    "1.0.0.json")

            val handlerStarted = Ref.BooleanRef()

            val outputFile = File.createTempFile("${DeviceData.deviceType?.prodName ?: ""}-manifest",
                ".json")
            transferUtility.download("rha-mobile-ch", remoteMessage, outputFile)
                .setTransferListener(ChinaProductVersionTransferListener(handlerStarted, outputFile, callback))
            firmwareTimeoutHandler.postDelayed(ChinaProductVersionTimeoutRunnable(handlerStarted, callback), 5000L)
        } else {
            firmwareTimeoutHandler.removeCallbacksAndMessages(null)
            alternativeProductVersion()
            callback()
        }
    }

    /**
     * Uses a cached version of product version json for those users not connected to the internet or having version json check failure
     *
     */
    internal fun alternativeProductVersion() {
        val jsonFileIsAvailable = doesCachedFileExist("${DeviceData.deviceType?.prodName ?: ""}-manifest")
        if (jsonFileIsAvailable) {
            try {
                Timber.d("Manifest: Reading cached version")
                val cachedFile = getCachedFile("${DeviceData.deviceType?.prodName ?: ""}-manifest")
                val cachedFileString = cachedFile.readText().replace("\n", "").replace("\t", "")
                changeProductVersions(cachedFileString)
            } catch (e: SecurityException) {
                Tracking.logException(message = e.message ?: "", throwable = e)
                useBundledProductVersion()
            } catch (e: Exception) {
                Tracking.logException(message = e.message ?: "", throwable = e)
                useBundledProductVersion()
            }
        } else {
            // if latest version isn't cached, use the version that is bundled with the apk
            useBundledProductVersion()
        }
    }

    /**
     * Uses the bundled asset versions
     *
     */
    private fun useBundledProductVersion() {
        try {
            val raw =
                appContext()?.assets?.open("general/${DeviceData.deviceType?.prodName ?: ""}-manifest.json")?.bufferedReader()?.use {
                    it.readText()
                }
            changeProductVersions(raw ?: "")
        } catch (fnf: FileNotFoundException) {
            Tracking.logException(message = fnf.message ?: "", throwable = fnf)
            RhaError.handleError("Dld. File Not Found", RhaError.ErrorType.SOFT, 0)
        } catch (e: Exception) {
            Tracking.logException(message = e.message ?: "", throwable = e)
            RhaError.handleError("Dld. Unable to use bundled version for " +
                    "${DeviceData.deviceType?.prodName ?: ""}. " +
                    e.message,
                RhaError.ErrorType.SOFT,
                0
            )
        }
    }

    /**
     * When product version json check becomes available, this method is called and version hash data is changed
     *
     */
    internal fun changeProductVersions(jsonString: String) {
        val product = getJsonObject(jsonString, Product::class.java)
        product?.let {
            productManifest.productList.apply {
                val productsToRemove = filter { listedProduct ->
                    it.productName == listedProduct.productName
                }
                productManifest.productList.removeAll(productsToRemove)
            }
            setLatestFirmwareVersion(it.productName, it.firmwareVersion)
            minAppVersion = it.minimumAppVersion
            productManifest.productList.add(it)
            EventBus.getDefault().post(ProductManifestDownloadedEvent())
        }
    }

    /**
     * Downloads latest firmware version OTA file
     *
     * @param context Activity context, used for the error dialog
     * @param productId Product name corresponding with the firmware: Kelvin or Bell
     */
    fun getLatestFirmwareFile(context: Context, productId: String) {
        val eventBus = EventBus.getDefault()
        val latestFirmwareVersion = DeviceData.getParsedFirmwareVersion(
            getLatestFirmwareVersion(DeviceData.deviceType?.prodName ?: "")
        )
        if (latestFirmwareVersion.isBlank()) {
            showErrorDialog(context, appContext()?.resources?.getString(R.string.update_error_no_firmware) ?: "")
            Tracking.logException(message = "latestFirmwareVersion not found while trying to update device")
            RhaError.handleError("Dld. Latest firmware not found", RhaError.ErrorType.SOFT, 0)
            eventBus.post(FirmwareDownloadFileEvent())
            return
        }

        val productName = productManifest.productList.find {
            it.productName == productId
        }?.productName?.lowercase(Locale.getDefault()) ?: ""
        val productHash = productManifest.productList.find {
            it.productName == productId
        }?.firmwareHash?.lowercase(Locale.getDefault()) ?: ""
        if (productName.isBlank()) {
            showErrorDialog(context, appContext()?.resources?.getString(R.string.update_error_no_device_name) ?: "")
            Tracking.logException(message = "productName not found while trying to update device")
            RhaError.handleError("Dld. Product name not found", RhaError.ErrorType.SOFT, 0)
            eventBus.post(FirmwareDownloadFileEvent())
            return
        }
        if (productHash.isBlank()) {
            showErrorDialog(context, appContext()?.resources?.getString(R.string.update_error_no_device_name) ?: "")
            Tracking.logException(message = "productHash not found while trying to update device")
            RhaError.handleError("Dld. Product hash not found", RhaError.ErrorType.SOFT, 0)
            eventBus.post(FirmwareDownloadFileEvent())
            return
        }

        val firmwareFilePath = File(
            appContext()?.cacheDir,
            productName +
                    "_" +
                    latestFirmwareVersion +
                    FIRMWARE_FILE_EXTENSION_STRING
        )
        // The copy the firmware screen finds and upgrades from (FirmwareUpdateVersionActivity.initFragment)
        val cachePath = "$productName-${getLatestFirmwareVersion(productName)}$FIRMWARE_FILE_EXTENSION_STRING"

        if (isAppChinaBuild()) {
            getFirmwareFileChina(
                firmwareFilePath,
                productName,
                productHash,
                latestFirmwareVersion,
                LatestFirmwareFileCallback(eventBus),
                LatestFirmwareProgressCallback(eventBus),
                cachePath
            )
        } else {
            getFirmwareFileRestOfWorld(
                firmwareFilePath,
                productName,
                productHash,
                latestFirmwareVersion,
                LatestFirmwareFileCallback(eventBus),
                LatestFirmwareProgressCallback(eventBus),
                cachePath
            )
        }
    }

    /**
     * Downloads latest firmware version OTA file for non-china users, using Firebase
     *
     * @param firmwareFilePath   The file path that this download will be saved to
     * @param productName        Product name corresponding with the firmware: Kelvin or Bell
     * @param productHash        This file's hash value, found in the productManifestJson
     * @param latestFirmwareVersion This file's version, found in the productManifestJson
     * @param fileCallback       A callback to be executed with the firmware file
     * @param progressCallback   A callback to be executed on download progress updates
     * @param cachePath          The cache file name the verified firmware is also saved under
     */
    private fun getFirmwareFileRestOfWorld(
        firmwareFilePath: File,
        productName: String,
        productHash: String,
        latestFirmwareVersion: String,
        fileCallback: (File?, Boolean) -> Unit,
        progressCallback: (Double) -> Unit,
        cachePath: String
    ) {
        val tempFirmwarePath = File.createTempFile("firmware", "bin")
        val firmwareFileName = "$productName-$latestFirmwareVersion$FIRMWARE_FILE_EXTENSION_STRING"
        val productFolder = appManifest
            .appVersions[getVersionNumber()]?.products?.entries?.find {
                it.key == productName
            }?.value ?:
        appManifest
            .appVersions[APP_VERSION_ALL_DIR]?.products?.entries?.find {
                it.key == productName
            }?.value

        val remoteFilePath = "${getBaseDirectoryString()}/$productFolder/$firmwareFileName"

        restOfWorldFirmwareDownloadReference = firebaseStorage()?.reference?.child(
            remoteFilePath
        )?.getFile(tempFirmwarePath)
        restOfWorldFirmwareDownloadReference
            ?.addOnSuccessListener(RestOfWorldFirmwareSuccess(firmwareFilePath, tempFirmwarePath, productHash, fileCallback, cachePath))
            ?.addOnFailureListener(RestOfWorldFirmwareFailure(fileCallback))
            ?.addOnProgressListener(RestOfWorldFirmwareProgress(progressCallback, fileCallback))
    }

    /**
     * Downloads latest firmware version OTA file for china users, using AWS
     *
     * @param firmwareFilePath   The file path that this download will be saved to
     * @param productName        Product name corresponding with the firmware: Kelvin or Bell
     * @param productHash        This file's hash value, found in the productManifestJson
     * @param latestFirmwareVersion This file's version, found in the productManifestJson
     * @param fileCallback       A callback to be executed with the firmware file
     * @param progressCallback   A callback to be executed on download progress updates
     * @param cachePath          The cache file name the verified firmware is also saved under
     */
    private fun getFirmwareFileChina(
        firmwareFilePath: File,
        productName: String,
        productHash: String,
        latestFirmwareVersion: String,
        fileCallback: (File?, Boolean) -> Unit,
        progressCallback: (Double) -> Unit,
        cachePath: String
    ) {

        val awsCredentials = BasicAWSCredentials(URLDecoder.decode(Secrets.awsAccessKey,"UTF-8"),
            URLDecoder.decode(Secrets.awsAccessSecretKey, "UTF-8"))
        chinaFirmwareTransferUtility =
            TransferUtility.builder()
                .context(appContext())
                .s3Client(s3Client(awsCredentials))
                .awsConfiguration(AWSMobileClient.getInstance().configuration)
                .build()

        val firmwareFileName = "$productName-$latestFirmwareVersion$FIRMWARE_FILE_EXTENSION_STRING"
        val productFolder = appManifest
            .appVersions[getVersionNumber()]?.products?.entries?.find {
                it.key == productName
            }?.value ?:
            appManifest
                .appVersions[APP_VERSION_ALL_DIR]?.products?.entries?.find {
                    it.key == productName
                }?.value
        val remoteFilePath = "${getBaseDirectoryString()}/$productFolder/$firmwareFileName"
        chinaFirmwareDownloadObserver = chinaFirmwareTransferUtility?.download(
            "rha-mobile-ch",
            remoteFilePath,
            firmwareFilePath
        )

        chinaFirmwareDownloadObserver?.setTransferListener(
            ChinaFirmwareListener(firmwareFilePath, productHash, fileCallback, cachePath, progressCallback)
        )
    }

    /**
     * Resumes the firmware download
     *
     * @param callback   a no parameter return Unit callback
     */
    fun resumeFirmwareFileDownload(callback: () -> Unit) {
        isFirmwareDownloadPaused = false
        if (isAppChinaBuild()) {
            chinaFirmwareDownloadObserver?.id?.let { chinaFirmwareTransferUtility?.resume(it) }
        } else {
            restOfWorldFirmwareDownloadReference?.resume()
        }
        firmwareTimeoutHandler.postDelayed(ResumeFirmwareDownloadRunnable(callback), 30000L)
    }

    /**
     * Pauses the firmware download
     *
     */
    fun pauseFirmwareFileDownload() {
        if (!isFirmwareDownloadPaused) {
            isFirmwareDownloadPaused = true
            if (isAppChinaBuild()) {
                chinaFirmwareDownloadObserver?.id?.let { chinaFirmwareTransferUtility?.pause(it) }
            } else {
                restOfWorldFirmwareDownloadReference?.pause()
            }
            firmwareTimeoutHandler.removeCallbacksAndMessages(null)
        }
    }

    /**
     * Cancels the firmware download
     *
     */
    fun cancelFirmwareFileDownload() {
        isFirmwareDownloadPaused = false
        if (isAppChinaBuild()) {
            chinaFirmwareDownloadObserver?.id?.let { chinaFirmwareTransferUtility?.cancel(it) }
        } else {
            restOfWorldFirmwareDownloadReference?.cancel()
        }
        firmwareTimeoutHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Returns latest firmware version, pulled from productManifest json
     *
     * @param productName Product name corresponding with the firmware: Kelvin or Bell
     */
    fun getLatestFirmwareVersion(productName: String): String =
        when (productName) {
            RhaDeviceType.DEVICE_BELL.prodName ->
                latestBellFirmwareVersion
            RhaDeviceType.DEVICE_KELVIN.prodName ->
                latestKelvinFirmwareVersion
            else -> ""
        }

    /**
     * Sets latest firmware version, pulled from productManifest json
     *
     * @param productName Product name corresponding with the firmware: Kelvin or Bell
     * @param latestFirmwareVersion Latest Firmware version, pulled from productManifest json
     */
    fun setLatestFirmwareVersion(
        productName: String,
        latestFirmwareVersion: String
    ) {
        when (productName) {
            RhaDeviceType.DEVICE_BELL.prodName ->
                latestBellFirmwareVersion = latestFirmwareVersion
            RhaDeviceType.DEVICE_KELVIN.prodName ->
                latestKelvinFirmwareVersion = latestFirmwareVersion
        }
    }

    /**
     * Checks downloaded file hash against productManifest hash
     *
     * @param fileName Corresponding firmware/voice prompt filename
     * @param manifestHash This file's hash value, found in the productManifestJson
     */
    internal fun isHashValueValid(fileName: File, manifestHash: String): Boolean {
        val messageDigest = MessageDigest.getInstance("SHA-256")

        val digest: ByteArray = messageDigest.digest(fileName.readBytes())

        return ByteArrayUtils.byteArrayToHexString(digest).replace(" ", "") == manifestHash
    }

    /**
     * Downloads voice prompt updates
     *
     * @param context Activity context, used for the error dialog
     * @param productId Product name corresponding with the firmware: Kelvin or Bell
     * @param language Language being filtered, pulled from productManifest hash data
     * @param fileCallback A callback to deliver the file to the device update manager
     * @param progressCallback A callback to deliver progress updates to the calling method
     */
    fun getVoicePromptFile(
        context: Context,
        productId: String,
        language: String,
        fileCallback: (File?, Boolean) -> Unit,
        progressCallback: (Double?) -> Unit
    ) {
        val productName = productManifest.productList.find {
            it.productName == productId
        }?.productName?.lowercase(Locale.getDefault()) ?: ""

        val productHash = productManifest.productList.find {
            it.productName == productId
        }?.languages?.get(language.lowercase(Locale.getDefault()))?.voicePromptHash ?: ""
        if (productName.isBlank()) {
            showErrorDialog(context, appContext()?.resources?.getString(R.string.update_error_no_device_name) ?: "")
            Tracking.logException(message = "productName not found while trying to update device")
            RhaError.handleError("Dld. Product name not found", RhaError.ErrorType.SOFT, 0)
            fileCallback(null, false)
            return
        }

        if (productHash.isBlank()) {
            showErrorDialog(context, appContext()?.resources?.getString(R.string.update_error_no_device_name) ?: "")
            Tracking.logException(message = "Voice prompt hash not found while trying to update device")
            RhaError.handleError("Dld. Voice prompt hash not found", RhaError.ErrorType.SOFT, 0)
            fileCallback(null, false)
            return
        }

        val voicePromptFilePath = File(
            appContext()?.cacheDir,
            productName +
                "_voiceprompts_" +
                language.lowercase(Locale.getDefault()) +
                ".bin"
        )

        if (isAppChinaBuild()) {
            getVoicePromptChina(
                voicePromptFilePath,
                productName,
                language.lowercase(Locale.getDefault()),
                productHash,
                VoicePromptFileWrapper1(fileCallback),
                VoicePromptProgressWrapper2(progressCallback)
            )
        } else {
            getVoicePromptRestOfWorld(
                voicePromptFilePath,
                productName,
                language.lowercase(Locale.getDefault()),
                productHash,
                VoicePromptFileWrapper3(fileCallback),
                VoicePromptProgressWrapper4(progressCallback)
            )
        }
    }

    /**
     * Downloads voice prompt updates for non-china users, using Firebase
     *
     * @param voicePromptFilePath   The file path that this download will be saved to
     * @param productName        Product name corresponding with the firmware: Kelvin or Bell
     * @param productLanguage    Language of the voice prompts
     * @param productHash        This file's hash value, found in the productManifestJson
     * @param fileCallback       A callback to be executed with the voice prompt file
     * @param progressCallback   A callback to be executed on download progress updates
     */
    private fun getVoicePromptRestOfWorld(
        voicePromptFilePath: File,
        productName: String,
        productLanguage: String,
        productHash: String,
        fileCallback: (File?, Boolean) -> Unit,
        progressCallback: (Double) -> Unit
    ) {
        val tempVoicePromptPath = File.createTempFile("voice_prompt", "bin")

        val firmwareVersion = productManifest.productList.find {
            it.productName == productName
        }?.firmwareVersion ?: run {
            Tracking.logException(message = "Product name couldn't be matched while downloading voice prompt")
            RhaError.handleError("Dld. Unable to download firmware", RhaError.ErrorType.SOFT, 0)
            fileCallback(null, false)
            return
        }

        val voicePromptFileName = "$productName-$firmwareVersion-$VOICE_PROMPT_DIR-" +
                "${productLanguage}.bin"
        val productFolder = appManifest
            .appVersions[getVersionNumber()]?.products?.entries?.find {
                it.key == productName
            }?.value ?:
            appManifest
                .appVersions[APP_VERSION_ALL_DIR]?.products?.entries?.find {
                    it.key == productName
                }?.value

        val remoteFilePath = "${getBaseDirectoryString()}/$productFolder/$voicePromptFileName"

        restOfWorldVoicePromptDownloadReference = firebaseStorage()?.reference?.child(
            remoteFilePath
        )?.getFile(tempVoicePromptPath)

        restOfWorldVoicePromptDownloadReference
            ?.addOnSuccessListener(RestOfWorldVoicePromptSuccessListener(voicePromptFilePath, tempVoicePromptPath, productHash, voicePromptFileName, fileCallback))
            ?.addOnFailureListener(RestOfWorldVoicePromptFailureListener(fileCallback))
            ?.addOnProgressListener(RestOfWorldVoicePromptProgressListener(progressCallback, fileCallback))
    }
    /**
     * Downloads latest voice prompt version OTA file for china users, using AWS
     *
     * @param firmwareFilePath   The file path that this download will be saved to
     * @param productName        Product name corresponding with the firmware: Kelvin or Bell
     * @param productLanguage    Language of the voice prompts
     * @param productHash        This file's hash value, found in the productManifestJson
     * @param fileCallback       A callback to be executed with the voice prompt file
     * @param progressCallback   A callback to be executed on download progress updates
     */
    private fun getVoicePromptChina(
        firmwareFilePath: File,
        productName: String,
        productLanguage: String,
        productHash: String,
        fileCallback: (File?, Boolean) -> Unit,
        progressCallback: (Double) -> Unit
    ) {

        val awsCredentials = BasicAWSCredentials(URLDecoder.decode(Secrets.awsAccessKey,"UTF-8"),
            URLDecoder.decode(Secrets.awsAccessSecretKey, "UTF-8"))
        chinaVoicePromptTransferUtility =
            TransferUtility.builder()
                .context(appContext())
                .s3Client(s3Client(awsCredentials))
                .awsConfiguration(AWSMobileClient.getInstance().configuration)
                .build()

        val firmwareVersion = productManifest.productList.find {
            it.productName == productName
        }?.firmwareVersion ?: run {
            Tracking.logException(message = "Product name couldn't be matched while downloading voice prompt")
            RhaError.handleError("Dld. Unable to download firmware", RhaError.ErrorType.SOFT, 0)
            fileCallback(null, false)
            return
        }

        val voicePromptFileName = "$productName-$firmwareVersion-$VOICE_PROMPT_DIR-" +
                "${productLanguage}.bin"
        val productFolder = appManifest
            .appVersions[getVersionNumber()]?.products?.entries?.find {
                it.key == productName
            }?.value ?:
            appManifest
                .appVersions[APP_VERSION_ALL_DIR]?.products?.entries?.find {
                    it.key == productName
                }?.value
        val remoteFilePath = "${getBaseDirectoryString()}/$productFolder/$voicePromptFileName"
        chinaVoicePromptDownloadObserver = chinaVoicePromptTransferUtility?.download(
            "rha-mobile-ch",
            remoteFilePath,
            firmwareFilePath
        )

        chinaVoicePromptDownloadObserver?.setTransferListener(
            ChinaVoicePromptTransferListener(firmwareFilePath, productHash, fileCallback, voicePromptFileName, progressCallback)
        )
    }

    /**
     * Resumes the voice prompt download
     *
     * @param callback   a no parameter return Unit callback
     */
    fun resumeVoicePromptFileDownload(callback: () -> Unit) {
        isVoicePromptDownloadPaused = false
        if (isAppChinaBuild()) {
            chinaVoicePromptDownloadObserver?.id?.let { chinaVoicePromptTransferUtility?.resume(it) }
        } else {
            restOfWorldVoicePromptDownloadReference?.resume()
        }
        voicePromptTimeoutHandler.postDelayed(ResumeVoicePromptDownloadRunnable(callback), 30000L)
    }

    /**
     * Pauses the voice prompt download
     *
     */
    fun pauseVoicePromptFileDownload() {
        if (!isVoicePromptDownloadPaused) {
            isVoicePromptDownloadPaused = true
            if (isAppChinaBuild()) {
                chinaVoicePromptDownloadObserver?.id?.let { chinaVoicePromptTransferUtility?.pause(it) }
            } else {
                restOfWorldVoicePromptDownloadReference?.pause()
            }
            voicePromptTimeoutHandler.removeCallbacksAndMessages(null)
        }
    }

    /**
     * Cancels the voice prompt download
     *
     */
    fun cancelVoicePromptFileDownload() {
        isVoicePromptDownloadPaused = false
        if (isAppChinaBuild()) {
            chinaVoicePromptDownloadObserver?.id?.let { chinaVoicePromptTransferUtility?.cancel(it) }
        } else {
            restOfWorldVoicePromptDownloadReference?.cancel()
        }
        voicePromptTimeoutHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Returns VersionName version data from package info
     *
     * @return Returns needed version
     */
    fun getVersionNumber(needsSplit: Boolean = true): String {
        var packageInfo: PackageInfo? = null

        try {
            packageInfo = appContext()?.packageManager?.getPackageInfo(appContext()?.packageName ?: "", 0)
        } catch (e: PackageManager.NameNotFoundException) {
            Tracking.logException(
                message = e.localizedMessage ?: "",
                throwable = e
            )
            RhaError.handleError("Dld. Failed to get version number", RhaError.ErrorType.SOFT, 0)
            packageInfo = null
        }

        // With needsSplit only the part of the versionName before the first "-" is kept
        val versionNumber = if (needsSplit) packageInfo?.versionName?.split("-")?.firstOrNull() ?: ""
            else packageInfo?.versionName ?: ""

        return versionNumber
    }

    /**
     * Gets app version flags to drive the differences in versions
     *
     * @return Returns the app version flags
     */
    fun getAppVersionFlags(): List<String> {
        val versionNumber = getVersionNumber()

        return appManifest
            .appVersions.entries.find { it.key == versionNumber }?.value?.flags
            ?: appManifest
            .appVersions.entries.find { it.key == APP_VERSION_ALL_DIR }?.value?.flags
            ?: listOf()
    }

    /**
     * Compares android play store version to current version to see if update is needed
     *
     * @return Returns Boolean
     */
    fun shouldUpdateAppVersion(): Boolean {
        return !DeviceData.androidPlayStoreVersion.isBlank() && getVersionNumber() != DeviceData.androidPlayStoreVersion
    }

    /**
     * Compares min app/firmware version to current version to see if update is needed
     *
     * @param minVersion min app/firmware version, found in the appManifestJson
     *
     * @return true if a newer version is present, or false if versions match or min version is not relevant
     */
    private fun shouldUpdateVersion(minVersion: String, currentVersion: String): Boolean {

        val minimumVersionValue = minVersion.split(".")
        val currentVersionValue = currentVersion.split(".")

        try {
            currentVersionValue.forEachIndexed { index, _ ->
                // Numeric segments compare by value: the app's versionName is not zero-padded ("1.10.0" is above "1.9.0")
                val current = currentVersionValue[index].toIntOrNull()
                val minimum = minimumVersionValue[index].toIntOrNull()
                val order = if (current != null && minimum != null) current.compareTo(minimum)
                    else currentVersionValue[index].compareTo(minimumVersionValue[index])
                if (order < 0) {
                    return true
                } else if (order > 0) {
                    return false
                }
            }
            if (minimumVersionValue.drop(currentVersionValue.size).any { it.toIntOrNull() != 0 }) {
                return true
            }
        } catch (e: Exception) {
            Tracking.logException(message = e.localizedMessage ?: "", throwable = e)
        }
        return false
    }

    /**
     * Compares min firmware version to firmware version to see if update is needed
     *
     * @param minFirmwareVersion min firmware version, found in the productManifestJson func minFirmwareVersion
     *
     * @return true if a newer version is present, or false if versions match or min version is not relevant
     */
    fun shouldUpdateFirmwareVersion(minFirmwareVersion: String, currentVersion: String): Boolean {
        return shouldUpdateVersion(minFirmwareVersion, currentVersion)
    }

    /**
     * Compares min app version to current app version to see if update is needed
     *
     * @return true if a newer version is present, or false if versions match or min version is not relevant
     */
    fun shouldUpdateMinAppVersion(): Boolean {
        return shouldUpdateVersion(minAppVersion, getVersionNumber(true))
    }

    /**
     * Parses latest firmware file mappings, filtered for the installed device
     *
     * @return latest firmware version
     */
    private fun getLatestFirmwareFromAppManifest(): String? {
        return (appManifest.appVersions.entries.find {
            it.key == getVersionNumber()
        }?.value
        ?: appManifest.appVersions.entries.find {
            it.key == APP_VERSION_ALL_DIR
        }?.value)?.products?.entries?.find {
            it.key == (DeviceData.deviceType?.prodName ?: "")
        }?.value?.split("/")?.lastOrNull()
    }

    // The system property "s3.endpoint" (e.g. "http://127.0.0.1:9000", the tests' local S3 stand-in) replaces AWS's endpoint
    private fun s3Client(credentials: BasicAWSCredentials) =
        AmazonS3Client(credentials).apply { System.getProperty("s3.endpoint")?.let { setEndpoint(it) } }

    fun isAppChinaBuild(): Boolean {
        return BuildConfig.BUILD_TYPE.contains("ch")
    }

    private fun getBaseDirectoryString(): String {
        return if (BuildConfig.BUILD_TYPE.contains("beta")) {
            "beta"
        } else {
            "release"
        }
    }

    private fun showErrorDialog(context: Context, errorMessage: String) {
        RHADialog(context)
            .setDialogTitle(context.resources.getString(R.string.update_error_title))
            .setTextBody(errorMessage)
            .setSingleButton(context.resources.getString(R.string.button_ok))
            .show()
    }
}
