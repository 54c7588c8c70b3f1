/*
 * Shows an unrecoverable error screen built from intent extras and lets the user either dismiss to
 * the scanning screen or email support. onCreate generates a support ID, reads the message and
 * stack trace, appends a command id when one is present, and fills in an optional body text.
 * Sending email writes an error log, zips it with AES into the external cache, attaches the zip
 * and starts a mail app. Back presses are swallowed, so dismissing is the only way out.
 */
package com.taltetix.rhaconnect.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.activities.scanning.ScanningActivity
import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.error.RhaError
import com.taltetix.rhaconnect.utils.EmailAttachment
import com.taltetix.rhaconnect.utils.Tracking
import com.taltetix.rhaconnect.utils.appContext
import com.taltetix.rhaconnect.utils.cacheFileExternal
import com.taltetix.rhaconnect.utils.deleteCacheExternal
import com.taltetix.rhaconnect.utils.getExternalCachedFile
import com.taltetix.rhaconnect.utils.toast

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.EncryptionMethod

import timber.log.Timber

import unnamed.Secrets

class ErrorHandlingActivity : TransitionBaseActivity(){
    private lateinit var supportId: String
    private lateinit var message: String
    private lateinit var stackTrace: String
    /**
     * This is set once the email button is tapped, so that returning from the mail app triggers
     * the onResume path, which opens scanning and finishes this activity.
     */
    private var mustStartScanningScreen = false

    companion object {
        const val REQUESTCODE_EMAIL = 0x1234
        const val COMMAND_ID = "command id"
        const val ERROR_MESSAGE = "error message"
        const val ERROR_BODY = "error body" //To be used as text
        const val STACK_TRACE = "stack trace"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setActivityView(R.layout.activity_unrecoverable_error, true)

        supportId = generateSupportId()
        message = intent.getStringExtra(ERROR_MESSAGE)

        val commandId = intent.getIntExtra(COMMAND_ID, 0)
        val errorBody = intent.getStringExtra(ERROR_BODY) ?: ""

        if(intent.getBooleanExtra("from notification", false)){
            // When the screen is launched from the notification, RhaError resets its error
            // notification using the stored notification id.
            RhaError.resetNotificationOnDisplay(this, RhaError.notificationErrorId)
        }

        stackTrace = intent.getStringExtra(STACK_TRACE)

        // when has a command id add in message
        if(commandId != 0) {
            // For example, command id 26 adds ", Command Id 001a", which is four lowercase hex
            // digits padded with zeros.
            message += String.format(", Command Id %04x", commandId)
        }

        findViewById<TextView>(R.id.error_button_email)?.apply {
            setOnClickListener {
                sendEmail()
                mustStartScanningScreen = true
            }
        }

        findViewById<AppCompatImageView>(R.id.error_button_dismiss)?.apply {
            setOnClickListener {
                startScanningActivity()
            }
        }

        // A missing or blank body leaves the layout's default message text in place.
        if(!errorBody.isBlank()) {
            findViewById<TextView>(R.id.error_message).apply {
                text = errorBody
            }
        }
    }

    override fun onResume() {
        super.onResume()

        if(mustStartScanningScreen) {
            startScanningActivity()
            finish()
        }
    }

    private fun startScanningActivity() {
        startActivityEnterFromLeft(Intent(this, ScanningActivity::class.java)
            .also {
                // The disconnecting state is set while the intent is being built, so it is already
                // in place before the scanning activity starts.
                DeviceData.disconnectingState = ScanningActivity.DisconnectingState.STANDARD_DISCONNECT
            })
    }

    private fun sendEmail(){
        val title = "Request #$supportId: RHA Connect App (Android)"
        // The {SID} placeholder in the string resource is replaced with the support ID, which also
        // numbers the subject line and names the zip.
        val body = this.getString(R.string.error_email_body).replace("{SID}", supportId)
        composeEmail(title, body)
    }

    private fun composeEmail(subject: String, body: String) {
        //Create new attachment
        val rhaAttachment = EmailAttachment(this, stackTrace, message).createContent()
        val intent = Intent(Intent.ACTION_SENDTO)
        intent.data = Uri.parse("mailto:") // only email apps should handle this
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@mail.example"))
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)

        try {
            val attachmentName = "$supportId.zip"
            // The log is first written as a plain file in the external cache and then added to a
            // password-protected zip named after the support ID. The plain copy is deleted once
            // the zip is attached.
            cacheFileExternal(rhaAttachment.toByteArray(), "error_log.txt")
            val zipParameters = ZipParameters()
            zipParameters.isEncryptFiles = true
            zipParameters.encryptionMethod = EncryptionMethod.AES

            ZipFile("${appContext()?.externalCacheDir}/$attachmentName", Secrets.logZipPassword?.toCharArray())
                .addFile(getExternalCachedFile("error_log.txt"), zipParameters)

            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(getExternalCachedFile(attachmentName)))

            deleteCacheExternal("error_log.txt")

        } catch (e: Exception) {
            // Any failure while building the attachment is shown as a toast and logged, and the
            // email is still composed with the body text.
            toast(e.toString())
            val unkownAttachment = "$body" + "\n\n" + rhaAttachment
            Tracking.logException(message = "Unable to create attachment, ErrorHandlingActivity")
        }

        intent.putExtra(Intent.EXTRA_TEXT, body)
        when {
            intent.resolveActivity(packageManager) != null -> {
                startActivity(intent)
            }
            else -> {
                // If no app handles mailto, the failure is logged and the user is sent to scanning
                // instead.
                Tracking.logException(message = "Unable to compose email")
                startScanningActivity()
            }
        }
    }

    @Synchronized
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUESTCODE_EMAIL) {
            Timber.d("Email sent successfully")
            //We can now delete the file from external storage that we zipped
            deleteCacheExternal("$supportId.zip")
        }
    }

    private fun generateSupportId(): String{
        // Six random digits followed by the current date in yyyyMMdd format
        var rndId = ""
        // Each digit is drawn from 0 to 9, so leading zeros are kept and the ID is always 14
        // characters long: six random digits followed by eight date digits.
        repeat(6) {
            rndId += (0..9).random()
        }
        rndId += SimpleDateFormat("yyyyMMdd", Locale.UK).format(Calendar.getInstance().time)
        return rndId
    }

    // on back pressed not allowed in this activity, it can only be cleared by dismissing.
    override fun onBackPressed() {}
}
