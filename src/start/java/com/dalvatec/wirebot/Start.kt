package com.dalvatec.wirebot

import android.app.Activity
import android.app.NotificationManager
import android.content.ClipboardManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPowerManager

/**
 * The app's start, with Robolectric as its host (this is no test; the test command doesn't run it).
 * It opens the launcher's activity from the manifest, lets the looper and the network calls settle,
 * prints what the screen shows and saves it as target/screen-0.png. The steps in -Dwirebot.steps
 * (space separated) then act as a person would, each followed by a settle and the next screen-N.png:
 * click:ID, type:ID=TEXT, paste:ID, item:ID=ROW (a list's row or a row's child), wait:SECONDS.
 * IDs are R.id names, looked up in the open dialog first. As the system would, the host runs the
 * services that the app starts.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    private lateinit var activity: Activity
    private var service: ServiceController<BotService>? = null

    @Test fun run() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<Activity>
        warmUpNativeGraphics()
        activity = Robolectric.buildActivity(type, launch).setup().get()
        settle()
        show(0, "start")
        System.getProperty("wirebot.steps").orEmpty().split(" ").filter { it.isNotBlank() }
            .forEachIndexed { i, step -> act(step); settle(); show(i + 1, step) }
    }

    private fun find(name: String): View {
        val id = R.id::class.java.getField(name).getInt(null)
        return ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById(id)
            ?: activity.findViewById(id)
    }

    private fun act(step: String) {
        val (verb, arg) = step.split(":", limit = 2)
        val (name, value) = (arg.split("=", limit = 2) + "").let { it[0] to it[1] }
        when (verb) {
            "click" -> find(name).performClick()
            "type" -> (find(name) as EditText).setText(value)
            "paste" -> (find(name) as EditText)
                .setText(activity.getSystemService(ClipboardManager::class.java).primaryClip?.getItemAt(0)?.text)
            "item" -> when (val group = find(name)) {
                is ListView -> group.performItemClick(group.adapter.getView(value.toInt(), null, group), value.toInt(), value.toLong())
                else -> (group as ViewGroup).getChildAt(value.toInt()).performClick()
            }
            "wait" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(name.toLong()))
            else -> error("unknown step $step")
        }
    }

    /** Lets the app's worker threads answer, and runs the services that it started or stopped. */
    private fun settle() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            app.nextStartedService?.let { service = Robolectric.buildService(BotService::class.java, it).create().startCommand(0, 1) }
            app.nextStoppedService?.let { service?.destroy(); service = null }
            Thread.sleep(5)
        }
    }

    private fun show(n: Int, step: String) {
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        val root = dialog?.window?.decorView
            ?: (activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0)
        if (dialog == null) {   // the whole scrolling screen, at the window's width
            val width = View.MeasureSpec.makeMeasureSpec(activity.window.decorView.width, View.MeasureSpec.EXACTLY)
            root.measure(width, View.MeasureSpec.UNSPECIFIED)
            root.layout(0, 0, root.measuredWidth, root.measuredHeight)
        }
        println("── screen-$n.png after $step" + if (dialog != null) " (dialog)" else "")
        dump(root)
        val notes = activity.getSystemService(NotificationManager::class.java).activeNotifications
        println("   service: ${if (service != null) "running" else "stopped"}, notifications: " +
            notes.joinToString { "${it.notification.channelId}: ${it.notification.extras.getString("android.title")}" } +
            ", wake lock held: ${ShadowPowerManager.getLatestWakeLock()?.isHeld == true}")
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply { drawColor(Color.WHITE); root.draw(this) }
        File("target/screen-$n.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Prints each shown text under its view's id, or its nearest parent's. */
    private fun dump(view: View, parent: String = "") {
        if (view.visibility != View.VISIBLE) return
        val name = if (view.id > 0x7f000000) view.resources.getResourceEntryName(view.id) else parent
        if (view is TextView && view.text.isNotEmpty()) println("   $name: ${view.text.toString().take(120)}" +
            if (view is CompoundButton) (if (view.isChecked) " [on]" else " [off]") else "")
        if (view is ViewGroup) for (i in 0 until view.childCount) dump(view.getChildAt(i), name)
    }
}

/**
 * Native graphics set up their JNI class references on first use, and threads that race to do it
 * can abort the process: the host does it on its own thread before the app's icon threads draw.
 */
fun warmUpNativeGraphics() =
    Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4))

fun main() {
    val result = JUnitCore.runClasses(Start::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
