/*
 * Collects top-level helpers used across the app: view visibility toggles, soft keyboard control,
 * toasts and snackbars, dynamic TextView creation, nullable defaults, asset and JSON reading, and
 * cache file handling. Many helpers get their Context from appContext(), which reads
 * RHAConnectApplication.appContext, so callers need not pass one in. Missing assets, JSON parse
 * errors and resource lookup exceptions are logged through Tracking.logException and come back as
 * null or 0 instead of being thrown. The Activity and Fragment keyboard and snackbar variants
 * first check isFinishing or isAdded, then hand off to the View variant on the
 * android.R.id.content view.
 */
package com.taltetix.rhaconnect.utils

import android.app.Activity
import android.content.Context
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.application.RHAConnectApplication
import com.taltetix.rhaconnect.devices.RhaDeviceType
import com.taltetix.rhaconnect.error.RhaError

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

import kotlin.math.roundToInt

import timber.log.Timber

////////////////////////////////////////////////////////////////////////////////////////////////////
//region [ VIEW EXTENSIONS ]
////////////////////////////////////////////////////////////////////////////////////////////////////
fun View.show() { visibility = View.VISIBLE }
fun View.hide() { visibility = View.INVISIBLE }
fun View.gone() { visibility = View.GONE }
/**
 * When the predicate is true the view is shown; otherwise it gets ifGone, which is GONE here but
 * VISIBLE for hideIf and goneIf, so goneIf { false } makes the view VISIBLE.
 */
fun View.showIf(ifGone: Int = View.GONE, predicate: (View) -> Boolean) = if (predicate.invoke(this)) show() else { visibility = ifGone }
fun View.hideIf(ifGone: Int = View.VISIBLE, predicate: (View) -> Boolean) = if (predicate.invoke(this)) hide() else { visibility = ifGone }
fun View.goneIf(ifGone: Int = View.VISIBLE, predicate: (View) -> Boolean) = if (predicate.invoke(this)) gone() else { visibility = ifGone }
/** Runs block only when the receiver is null, then returns the receiver. */
inline fun <T> T?.guard(block: T?.() -> Unit): T? { if (this == null) { block() }; return this }
/**
 * These read only the view's own visibility flag, so a VISIBLE child of a GONE parent still
 * reports isVisible() true.
 */
fun View.isVisible(): Boolean = visibility == View.VISIBLE
fun View.isHidden(): Boolean = visibility == View.INVISIBLE
fun View.isGone(): Boolean = visibility == View.GONE
/**
 * A null or blank text leaves the current text untouched and applies ifGone; any other text is
 * shown and assigned.
 */
fun TextView.showIfNotBlank(text: String? = null, ifGone: Int = View.GONE) {
    text?.let { if (!it.isBlank()) { show(); this.text = it } else visibility = ifGone } ?: run { visibility = ifGone }}


/**
 * Counterpart of the List check below, for byte buffers: null and zero-length arrays both count as
 * empty.
 */
inline fun ByteArray?.isNullOrEmpty(): Boolean { return this == null || this.isEmpty() }
//endregion

////////////////////////////////////////////////////////////////////////////////////////////////////
//region [ KEYBOARD EXTENSIONS ]
////////////////////////////////////////////////////////////////////////////////////////////////////
fun Activity.showKeyboard() { if (!isFinishing) (getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY) }
/**
 * Uses the content view so its window token identifies the window whose keyboard is hidden.
 */
fun Activity.hideKeyboard() { if (!isFinishing) findViewById<View>(android.R.id.content).hideKeyboard() }
/**
 * Returns early when the fragment is not attached, since it would then have no activity to reach.
 */
fun Fragment.showKeyboard() { if (!isAdded) return; activity?.showKeyboard() }
fun Fragment.hideKeyboard() { if (!isAdded) return; activity?.findViewById<View>(android.R.id.content)?.hideKeyboard() }
/**
 * Focus is requested before showSoftInput so the input method targets this view; flags 0 means no
 * extra show options.
 */
fun View.showKeyboard() { (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).let { requestFocus(); it.showSoftInput(this, 0) } }
/**
 * Yields the Boolean from hideSoftInputFromWindow, or false when a RuntimeException is thrown
 * along the way.
 */
fun View.hideKeyboard() = try { (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(windowToken, 0) } catch (re: RuntimeException) { false }
/**
 * Only afterTextChanged forwards anything; the callback receives the full current text as a String
 * after each edit.
 */
fun EditText.afterTextChanged(afterTextChanged: (String) -> Unit): TextWatcher = object : TextWatcher {
    override fun afterTextChanged(p0: Editable?) = afterTextChanged.invoke(p0.toString())
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    // The watcher is registered before it is returned, so callers can keep it and later pass it to
    // removeTextChangedListener.
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit }.also(::addTextChangedListener)
//endregion

////////////////////////////////////////////////////////////////////////////////////////////////////
//region [ LAYOUT EXTENSIONS ]
////////////////////////////////////////////////////////////////////////////////////////////////////
fun View.updatePadding(left: Int = paddingLeft, top: Int = paddingTop, right: Int = paddingRight, bottom: Int = paddingBottom) = setPadding(left, top, right, bottom)
/**
 * The !! turns a null inflater into an immediate exception instead of a nullable return type.
 */
fun ViewGroup.layoutInflater() = LayoutInflater.from(context)!!
fun notImplemented() { toast("Not implemented") }
/**
 * Null or blank messages show nothing; the application context lets this run without an Activity
 * in hand.
 */
fun toast(message: String?, length: Int = Toast.LENGTH_SHORT) { message?.takeIf { it.isNotBlank() }?.let { Toast.makeText(appContext(), it, length).apply { show() } } }
/**
 * Null and 0 resource IDs are skipped, so callers can pass an optional string ID directly.
 */
fun toast(messageId: Int?, length: Int = Toast.LENGTH_SHORT) { messageId?.takeIf { it != 0 }?.let { Toast.makeText(appContext(), messageId ?: 0, length).apply { show() } } }
// Debug toasts are no-ops in this build
fun debugToast(message: String?, length: Int = Toast.LENGTH_SHORT) {}
fun debugToast(messageId: Int?, length: Int = Toast.LENGTH_SHORT) {}
/**
 * A finishing activity gets no snackbar; otherwise the content view hosts it.
 */
fun Activity.snackbar(message: String?, f: (Snackbar) -> Unit = { it.show() }) { if (!this.isFinishing) findViewById<View>(android.R.id.content).snackbar(message, f) }
fun Fragment.snackbar(message: String?, f: (Snackbar) -> Unit = { it.show() }) { if (this.isAdded) activity?.snackbar(message, f) }
/**
 * Nothing is shown for null or empty messages; f receives the snackbar first, then its text view
 * is limited to 3 lines and show() is called.
 */
fun View.snackbar(message: String?, f: (Snackbar) -> Unit = { it.show() }) { if (message?.isNotEmpty() == true) Snackbar.make(this, message, Snackbar.LENGTH_SHORT).apply { f(this); this.view.findViewById<TextView>(R.id.snackbar_text)?.maxLines = 3;
    show() } }

/*
 * Pass this function dp values and it will return an Int with the converted pixel values.
 * Best used where programmatic scaling is needed and layout parameters are used.
 * E.G:
 *
 * val tView = TextView(context, null, 0, R.style.Body1)
 * tView.text = "Percentage"
 * tView.layoutParams = ViewGroup.LayoutParams(20.dpToPx(), ViewGroup.LayoutParams.MATCH_PARENT)
 */
fun Int.dpToPx(): Int = (this * (appContext()?.resources?.displayMetrics?.densityDpi.orZero().toFloat() / DisplayMetrics.DENSITY_DEFAULT)).roundToInt()
//endregion

////////////////////////////////////////////////////////////////////////////////////////////////////
//region [ STRING EXTENSIONS ]
////////////////////////////////////////////////////////////////////////////////////////////////////
fun String.safeSubstring(startIndex: Int): String = if (startIndex < 0) "" else this.substring(startIndex)
/**
 * Negative or non-increasing indices give an empty string, e.g. "abcdef".safeSubstring(4, 2) is ""
 * while (2, 4) is "cd".
 */
fun String.safeSubstring(startIndex: Int, endIndex: Int): String = if (startIndex < 0 || endIndex < 0 || endIndex <= startIndex) "" else this.substring(startIndex, endIndex)
//endregion

////////////////////////////////////////////////////////////////////////////////////////////////////
//region [ VIEWGROUP EXTENSIONS ]
////////////////////////////////////////////////////////////////////////////////////////////////////
/**
 * Pass this function a ViewGroup this will dynamically add a TextView to the Layout. Pass String values for stringText
 * TODO: This will need updating to support spannablestrings
 */
fun ViewGroup.addTextView(stringText: String, widthParam: Int = MATCH_PARENT, heightParam: Int = WRAP_CONTENT,
                          styleId: Int = R.style.Body1, spannableString: Spanned? = null) {
    // styleId goes in the defStyleRes slot with defStyleAttr 0, so the style supplies the text
    // appearance.
    val tView = TextView(appContext(), null, 0, styleId)

    tView.text = stringText

    // Width and height default to MATCH_PARENT and WRAP_CONTENT.
    tView.layoutParams = ViewGroup.LayoutParams(widthParam, heightParam)

    this.addView(tView)
}

/**
 * Pass this function a ViewGroup this will dynamically add a TextView to the Layout. Pass SpannableString values for stringText
 */
fun ViewGroup.addBoldText(stringText: CharSequence, widthParam: Int = MATCH_PARENT, heightParam: Int = WRAP_CONTENT,
                          styleId: Int = R.style.Body1, spannableString: Spanned? = null) {
    // stringText is a CharSequence, so spans such as bold inside it are kept when it is assigned
    // to the TextView.
    val tView = TextView(appContext(), null, 0, styleId)

    spannableString?.let {
        tView.text = stringText
    } ?: run {
        tView.text = stringText
    }

    tView.layoutParams = ViewGroup.LayoutParams(widthParam, heightParam)

    this.addView(tView)
}
//endregion

////////////////////////////////////////////////////////////////////////////////////////////////////
//region [ CONTEXT EXTENSIONS ]
////////////////////////////////////////////////////////////////////////////////////////////////////
fun appContext() = RHAConnectApplication.appContext
/**
 * These expose the Firebase instances held on the application object, so any code can reach them
 * without a Context.
 */
fun firebaseAnalytics() = RHAConnectApplication.firebaseAnalytics
fun firebaseStorage() = RHAConnectApplication.firebaseStorage
fun firebaseCrashlytics() = RHAConnectApplication.firebaseCrashlytics

/**
 * Loads assets/lottie/<reference>.json as a String; a null reference is logged and yields null
 * without touching assets.
 */
fun getLottieJson(reference: String?): String? {
    if (reference == null) {
        Tracking.logException(message = "getLottieJson reference = null")
        return null
    }

    // Only a missing file is caught here; the stream is null too when the application context or
    // its assets are null.
    val inputStream = try {
        appContext()?.assets?.open("lottie/$reference.json")
    } catch (e: FileNotFoundException) {
        Tracking.logException(message = e.message ?: "", exception = e)
        null
    }

    val exists = inputStream?.let { true } ?: false

    // then() returns the read text only when a stream was opened, otherwise null; use closes the
    // reader after reading.
    return exists.then(inputStream?.bufferedReader()?.use { it.readText() })
}

/**
 * ContextCompat resolves the colour in a way that works across API levels, honouring the context's
 * theme where supported.
 */
fun Context.colour(@ColorRes colorRes: Int) = ContextCompat.getColor(this, colorRes)
//endregion

////////////////////////////////////////////////////////////////////////////////////////////////////
//region [ LIST EXTENSIONS ]
////////////////////////////////////////////////////////////////////////////////////////////////////
fun <T> List<T>?.isNullOrEmpty() = this == null || this.isEmpty()
/**
 * True for null and for 0, e.g. a missing count and an empty count are treated alike.
 */
fun <T> Int?.isNullOrZero() = this == null || this == 0
fun <T> List<T>?.isNotNullOrEmpty() = this != null && !this.isEmpty()
//endregion

////////////////////////////////////////////////////////////////////////////////////////////////////
//region [ NULLABLE EXTENSIONS ]
////////////////////////////////////////////////////////////////////////////////////////////////////
fun SpannableString?.orEmpty() = this ?: SpannableString("")

/**
 * The block runs only when the receiver is null, and being inline it may return from the caller.
 */
inline fun <R> R?.orElse(block: () -> R) = this ?: block()
/**
 * Returns whether the receiver equals the value the block produces; the block always runs.
 */
inline fun <R> R?.isNull(block: () -> R) = this == block()

/**
 * Null fallbacks in the matching type: orZero gives 0, orOne gives 1 and orMinus gives -1, e.g. a
 * null Long? with orMinus() gives -1L.
 */
fun Int?.orZero() = this ?: 0
fun Int?.orOne() = this ?: 1
fun Double?.orZero() = this ?: 0.toDouble()
fun Long?.orZero() = this ?: 0.toLong()
fun Float?.orZero() = this ?: 0.toFloat()
fun Int?.orMinus() = this ?: -1
fun Double?.orMinus() = this ?: -1.toDouble()
fun Long?.orMinus() = this ?: -1.toLong()
fun Float?.orMinus() = this ?: -1.toFloat()
fun Boolean?.orFalse() = this ?: false
fun Boolean?.orTrue() = this ?: true

/**
 * true.then(x) gives x and false.then(x) gives null; param is evaluated before the call in both
 * cases.
 */
fun <T> Boolean.then(param: T) = if (this) param else null
/**
 * Any exception from Gson while parsing is logged and turned into null, so callers only have to
 * handle null.
 */
inline fun <T> getJsonObject(jsonString: String, jsonClass : Class<T>): T? {
    return try {
        Gson().fromJson(jsonString, jsonClass)
    } catch (e: Exception) {
        Tracking.logException(message = e.localizedMessage ?: "", exception = e)
        null
    }
}

/**
 * Reads an asset path as text; failures are both logged and reported to RhaError as SOFT errors
 * with code 0, and give null.
 */
fun readJsonFile(filePath: String): String? {
    return try {
        val inputStream = appContext()?.assets?.open(filePath)
        // use closes the reader even though it may be null, in which case the result is null.
        inputStream?.bufferedReader().use { it?.readText() }
    } catch (e: FileNotFoundException) {
        Tracking.logException(message = e.message ?: "", exception = e)

        RhaError.handleError("readJsonFile. File Not Found", RhaError.ErrorType.SOFT, 0)
        null
    } catch (e: Exception) {
        Tracking.logException(message = e.message ?: "", exception = e)

        RhaError.handleError("readJsonFile. Exception ${e.message}", RhaError.ErrorType.SOFT, 0)
        null
    }
}

/**
 * Replaces filename in the internal cache directory: an existing copy is deleted, a new file
 * created, then contents written.
 */
fun cacheFile (contents: ByteArray, filename: String) {
    val file = File (appContext()?.cacheDir, filename)

    try {
        // A NullPointerException from the existence check ends the call before anything is
        // written.
        if (file.exists())
            file.delete()
    } catch (e: NullPointerException) {
        return
    }

    file.createNewFile()
    file.writeBytes(contents)

    Timber.d("File cached $filename")
}

/**
 * Same replace-and-write steps as cacheFile, but in the external cache directory.
 */
fun cacheFileExternal (contents: ByteArray, filename: String) {
    val file = File (appContext()?.externalCacheDir, filename)

    try {
        if (file.exists())
            file.delete()
    } catch (e: NullPointerException) {
        return
    }

    file.createNewFile()
    file.writeBytes(contents)

    Timber.d("File cached $filename")
}

/**
 * Leaves an empty file in the external cache; an IOException from createNewFile reaches the
 * caller, as the annotation declares.
 */
@Throws(IOException::class)
fun cacheFileExternal (filename: String) {
    val file = File (appContext()?.externalCacheDir, filename)

    try {
        if (file.exists())
            file.delete()
    } catch (e: NullPointerException) {
        return
    }

    file.createNewFile()
}


/**
 * getIdentifier already returns 0 for unknown names; the catch also maps any thrown exception to 0
 * after logging it.
 */
fun getResId(context: Context, resName: String, type: String) : Int {
    return try {
        context.resources.getIdentifier(resName, type, context.packageName)
    } catch (e: Exception) {
        Tracking.logException(message = e.message ?: "", exception = e)
        0
    }
}


/**
 * Maps a device product ID to its display name by string equality; unmatched IDs give "Unknown".
 */
fun getProductName(deviceProdId: String) : String {
    return when (deviceProdId) {
        RhaDeviceType.DEVICE_BELL.prodId -> "TrueControl"
        RhaDeviceType.DEVICE_KELVIN.prodId -> "Atlas"
        RhaDeviceType.DEVICE_MAXWELL.prodId -> "Maxwell"
        else -> "Unknown"
    }
}


/** Get resource ID of String Name */
fun getStringResourceByName(context: Context, name: String): Int? {
    // The result is 0, not null, when no string resource with that name exists.
    return context.resources.getIdentifier(name, "string", context.packageName)
}

/** Get cached file */
fun getCachedFile(filename: String): File {
    // Only builds the path in the internal cache; the file may not exist.
    return File (appContext()?.cacheDir, filename).absoluteFile
}

/** Get external cached file */
fun getExternalCachedFile(filename: String): File {
    // External-cache counterpart of getCachedFile; nothing is created or checked.
    return File (appContext()?.externalCacheDir, filename).absoluteFile
}

/** Does cached file exist */
fun doesCachedFileExist(filename: String): Boolean {
    val file = File (appContext()?.cacheDir, filename)
    return file.exists()
}

/** Delete cache */
fun deleteCache(filename: String) {
    // The existence check runs first, so a missing file logs "unable to remove" without attempting
    // deletion.
    if (doesCachedFileExist(filename) && File(appContext()?.cacheDir, filename).delete()) {
        Timber.d("Extensions, $filename removed from cache")
    } else
        Timber.d("Extensions, unable to remove $filename")
}

/** Delete external cache */
fun deleteCacheExternal(filename: String) {

    // Success is logged; a failed or missing deletion passes silently.
    if (File(appContext()?.externalCacheDir, filename).delete()) {
        Timber.d("Extensions, $filename removed from external cache")
    }
}

//endregion


//region [ UI EXTENSIONS ]

/**
 * Adds UI Tag to View for testing
 * @param uniqueId: Unique ID for component
 * @param tagType: Tag type (_label, _button, etc)
 *
 * The tag is uniqueId followed by tagType
 */
fun View.addUITag (uniqueId: Int, tagType: String) {
    // The tag joins the two parts with no separator, e.g. uniqueId 12 and tagType "_label" give
    // "12_label".
    try {
        tag = "${uniqueId}${tagType}"
    } catch (e: Exception) {
        Tracking.logException(message = "Extensions, Unable to add UI Tag")
    }
}

/**
 * Returns the language list held on the application object.
 */
fun getSupportedLanguages() = RHAConnectApplication.supportedLanguagesApp

//endregion [ UI EXTENSIONS ]
