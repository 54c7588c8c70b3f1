package com.taltetix.rhaconnect

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import standin.StandInHeadphones
import java.io.File

/**
 * The app's start command (README): `mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false`.
 * Starts the manifest's launcher activity as Android would (the Application first), prints what the screen shows
 * and writes target/start-screen.png where Robolectric's native graphics load. A Bell, a Kelvin and a Maxwell
 * stand-in (stubs/test/standin) are connected and advertising before it starts, so the scanning screen can list them.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        // the app's Lottie animations loop forever: vsync only when the clock is advanced
        ShadowChoreographer.setPaused(true)
        val context = RuntimeEnvironment.getApplication()
        println("Headphones: ${StandInHeadphones.install().joinToString()}")
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launcher, Intent(launch)).setup().get()
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS)
        println("Application: ${context.javaClass.name}")
        println("Screen: ${activity.javaClass.simpleName}")
        show(activity.window.decorView, "  ")
        screenshot(activity.window.decorView, File("target/start-screen.png"))
    }

    private fun show(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        when (view) {
            is CompoundButton -> println("$indent[${view.javaClass.simpleName}] \"${view.text}\" ${if (view.isChecked) "on" else "off"}")
            is TextView -> if (view.text.isNotBlank()) println("$indent${if (view.isClickable) "[button] " else ""}\"${view.text}\"")
            else -> if (view.isClickable && view !is ViewGroup) println("$indent[${view.javaClass.simpleName} ${idName(view)}]")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i), indent)
    }

    private fun idName(view: View): String =
        if (view.id == View.NO_ID) "" else runCatching { view.resources.getResourceEntryName(view.id) }.getOrDefault("")

    private fun screenshot(root: View, file: File) {
        try {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 1080, 1920)
            val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${file.absolutePath}")
        } catch (e: Throwable) {
            println("No screenshot (native graphics not available here): $e")
        }
    }
}
