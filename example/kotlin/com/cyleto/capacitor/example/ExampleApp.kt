/*
 * Runs a Capacitor BridgeActivity under Robolectric and talks to it as the page's JavaScript does.
 * Messages go in through postMessage on the androidBridge JavaScript interface, and answers come
 * back as window.Capacitor.fromNative scripts, which RecordingWebView keeps. idle() runs the main
 * looper and turns those scripts into the messages list, which reply, events and awaitEvent
 * search; until() repeats this up to a deadline. StandInScanner and StandInPrinters are reset on
 * construction, so every ExampleApp starts clean, and run() lets the same app be driven by JSON
 * lines from a stream. close() must be called to destroy the activity.
 */
package com.cyleto.capacitor.example

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import com.cyleto.capacitor.stubs.StandInPrinters
import com.cyleto.capacitor.stubs.StandInRunner
import com.cyleto.capacitor.stubs.StandInScanner
import com.getcapacitor.BridgeActivity
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.starmicronics.stario10.InterfaceType
import java.io.BufferedReader
import java.io.File
import java.io.PrintStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * The example Capacitor app under Robolectric: Capacitor's BridgeActivity loads the plugins that
 * assets/capacitor.plugins.json lists, and this class plays the web page's part. It posts plugin
 * calls to the bridge as the page's JavaScript does and reads back what the bridge hands the page.
 * The stand-in scanner and printers take the place of the devices.
 */
class ExampleApp : AutoCloseable {
    /**
     * The resets run before setup, so the plugins loaded by the new activity see empty StandIns
     * and no scripts left over. A WebView package is also registered before setup builds the
     * activity.
     */
    private val controller = run {
        StandInScanner.reset()
        StandInPrinters.reset()
        RecordingWebView.scripts.clear()
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"
            versionName = "130.0.0.0"
        })
        Robolectric.buildActivity(BridgeActivity::class.java).setup()
    }
    val activity: BridgeActivity get() = controller.get()
    /**
     * Capacitor registers this object under the name androidBridge; postMessage is called on it by
     * reflection.
     */
    private val handler = Shadow.extract<ShadowWebView>(activity.bridge.webView).getJavascriptInterface("androidBridge")
    private val postMessage = handler.javaClass.getMethod("postMessage", String::class.java)
    /**
     * Gives every call that lacks a callbackId its own cb<n> id.
     */
    private val nextId = AtomicInteger()
    /**
     * Maps each event name to the callbackId of its addListener call. Listening to the same event
     * again replaces the id, so events then matches only the later subscription.
     */
    private val listeners = mutableMapOf<String, String>()
    /** Every message the bridge handed the page, in order. */
    val messages = mutableListOf<JSObject>()
    /**
     * Called in idle for each new message; run() points it at the output stream.
     */
    var onMessage: (JSObject) -> Unit = {}

    /**
     * Posts a message as Capacitor's web bridge does; returns its callbackId. An addListener call
     * returns once the plugin holds the listener, as the page's awaited addListener does.
     */
    fun post(message: JSONObject): String {
        if (!message.has("callbackId")) message.put("callbackId", "cb${nextId.incrementAndGet()}")
        postMessage.invoke(handler, message.toString())
        // Waits for the plugin's hasListeners, reached by reflection, so an event fired right
        // after listen is not lost. If the listener never registers, until gives up after 5 s and
        // post returns anyway.
        if (message.optString("methodName") == "addListener") {
            val eventName = message.getJSONObject("options").getString("eventName")
            listeners[eventName] = message.getString("callbackId")
            val plugin = activity.bridge.getPlugin(message.getString("pluginId")).instance
            // takeIf turns false into null, so until keeps waiting until the answer is true.
            until(5_000) {
                ReflectionHelpers.callInstanceMethod<Boolean>(
                    Plugin::class.java, plugin, "hasListeners", ClassParameter.from(String::class.java, eventName),
                ).takeIf { it }
            }
        }
        return message.getString("callbackId")
    }

    fun call(pluginId: String, methodName: String, options: JSONObject = JSONObject()): String =
        post(JSONObject().put("pluginId", pluginId).put("methodName", methodName).put("options", options))

    /** Lets the main looper run, collecting what the bridge evaluates in the page. */
    fun idle() {
        // Runs the queued main-looper tasks first, so the scripts they evaluate are queued before
        // the queue is drained.
        shadowOf(Looper.getMainLooper()).idle()
        while (true) {
            val script = RecordingWebView.scripts.poll() ?: break
            // Only fromNative calls carry bridge replies and events; all other scripts are
            // dropped.
            if (!script.startsWith(FROM_NATIVE)) continue
            // Strips the call prefix and the closing parenthesis, which leaves the JSON argument.
            val message = JSObject(script.substring(FROM_NATIVE.length, script.length - 1))
            messages.add(message)
            onMessage(message)
        }
    }

    /** Keeps the main looper running until [value] gives non-null (returned), or null after [timeoutMs]. */
    fun <T : Any> until(timeoutMs: Long, value: () -> T?): T? {
        // The deadline is wall-clock time. Even with a zero timeout the looper is idled once, and
        // value is checked after every idle.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            value()?.let { return it }
            if (System.currentTimeMillis() >= deadline) return null
            // The 10 ms sleep gives plugin background threads time to run between idles.
            Thread.sleep(10)
        }
    }

    /**
     * Searches every message from the start, so a match that arrived before this call is found
     * too.
     */
    fun await(timeoutMs: Long = 10_000, match: (JSObject) -> Boolean): JSObject? = until(timeoutMs) { messages.firstOrNull(match) }

    /** The reply to a posted call. */
    fun reply(callbackId: String, timeoutMs: Long = 10_000) = await(timeoutMs) { it.getString("callbackId") == callbackId }

    /** Subscribes to [eventName] as the page's addListener does. */
    fun listen(pluginId: String, eventName: String) = call(pluginId, "addListener", JSONObject().put("eventName", eventName))

    /** The events of [eventName] that arrived so far. */
    fun events(eventName: String): List<JSObject> =
        messages.filter { it.getString("callbackId") == listeners[eventName] }.map { it.getJSObject("data")!! }

    /**
     * count starts at 1: count 3 waits for the third event of that name.
     */
    fun awaitEvent(eventName: String, count: Int = 1, timeoutMs: Long = 10_000): JSObject? =
        until(timeoutMs) { events(eventName).getOrNull(count - 1) }

    /**
     * Keeps idling for ms with no condition, so replies and events go on arriving while it waits.
     */
    fun waitMs(ms: Long) {
        until<Unit>(ms) { null }
    }

    /**
     * Holds the request last answered, so a request Robolectric still reports as the latest one is
     * not answered twice.
     */
    private var answered: Any? = null

    /** Answers the pending Android permission request as a person at the system dialog would. */
    fun answerPermissions(grant: Boolean) {
        // The dialog is up once the activity has made the request (the plugin's thread makes it).
        val request = until(5_000) {
            // The request must be a new one, and the activity's pending-request flag, read by
            // reflection, must also be set.
            shadowOf(activity).lastRequestedPermission?.takeIf {
                it !== answered && ReflectionHelpers.getField<Boolean>(activity, "mHasCurrentPermissionsRequest")
            }
        } ?: throw IllegalStateException("no permission request")
        // Recorded before answering, so the next call waits for a fresh request.
        answered = request
        val permissions = request.requestedPermissions
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // The shadow's permission state changes as well, so later permission checks agree with the
        // answer.
        if (grant) app.grantPermissions(*permissions) else app.denyPermissions(*permissions)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // The dialog's answer comes back as the system hands it to the activity.
        val answer = Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(permissions.size) { result })
        // The answer reaches the activity through its non-public dispatchRequestPermissionsResult,
        // so the plugin's result callback runs as it would on a device.
        ReflectionHelpers.callInstanceMethod<Unit>(Activity::class.java, activity, "dispatchRequestPermissionsResult",
            ClassParameter.from(Int::class.javaPrimitiveType, request.requestCode), ClassParameter.from(Intent::class.java, answer))
        // Idles so the plugin's reply reaches messages before this method returns.
        idle()
    }

    /** Runs one input line: a plugin call, a stand-in device line or a wait. */
    fun handle(line: JSONObject) {
        // The StandIn device lines need the application context.
        val context = activity.applicationContext
        when {
            line.has("pluginId") -> post(line)
            line.has("wait") -> waitMs(line.getLong("wait"))
            line.has("permission") -> answerPermissions(line.getString("permission") == "grant")
            line.has("scanner") -> when (line.getString("scanner")) {
                "attach" -> StandInScanner.attach(context)
                "detach" -> StandInScanner.detach(context)
                "slip" -> StandInScanner.insertSlip(File(line.getString("file")).readBytes())
                "permission" -> StandInScanner.grantPermission = line.getBoolean("grant")
                else -> throw IllegalArgumentException("unknown scanner line: $line")
            }
            line.has("printer") -> {
                // The input gives lower-case names such as lan or usb, so only the first letter is
                // raised to fit the enum names Lan and Usb.
                val type = InterfaceType.valueOf(line.getString("interfaceType").replaceFirstChar { it.uppercase() })
                // Reuses the printer with the same identifier, or else adds one. Each status flag
                // keeps its old value when the line leaves it out.
                val printer = StandInPrinters.printers.firstOrNull { it.identifier == line.getString("identifier") }
                    ?: StandInPrinters.add(type, line.getString("identifier"))
                printer.hasError = line.optBoolean("hasError", printer.hasError)
                printer.paperEmpty = line.optBoolean("paperEmpty", printer.paperEmpty)
                printer.coverOpen = line.optBoolean("coverOpen", printer.coverOpen)
                printer.drawerOpenCloseSignal = line.optBoolean("drawerOpenCloseSignal", printer.drawerOpenCloseSignal)
            }
            else -> throw IllegalArgumentException("unknown line: $line")
        }
    }

    /**
     * Reads one JSON line at a time from [input], prints each reply, event and printed job as one
     * JSON line, and at the end waits (5 s at most) for the calls it posted to answer.
     */
    fun run(input: BufferedReader, out: PrintStream) {
        // Every bridge message is printed as soon as idle collects it.
        onMessage = { out.println(it.toString()) }
        StandInPrinters.onJob = { printer, job ->
            out.println(JSONObject().put("printerJob", JSONObject().put("identifier", printer.identifier)
                .put("contents", PrintedJob.contents(job))))
        }
        val lines = LinkedBlockingQueue<String>()
        // Input is read on a daemon thread, so the main loop keeps idling the looper between lines
        // and a blocked read cannot keep the JVM alive.
        Thread {
            input.lineSequence().forEach { lines.put(it) }
            lines.put(END)
        }.apply { isDaemon = true }.start()
        val posted = mutableListOf<String>()
        while (true) {
            idle()
            // Waits at most 10 ms per line, so the looper is idled between lines.
            val line = lines.poll(10, java.util.concurrent.TimeUnit.MILLISECONDS) ?: continue
            if (line === END) break
            if (line.isBlank()) continue
            try {
                val json = JSONObject(line)
                // Calls other than addListener are tracked so the end can wait for their replies.
                // addListener goes through handle, which posts it and waits for the listener.
                if (json.has("pluginId") && json.optString("methodName") != "addListener") posted.add(post(json)) else handle(json)
            } catch (e: Exception) {
                // A bad line is reported with its text and skipped, and the run continues.
                out.println(JSONObject().put("inputError", "${e.message}").put("line", line))
            }
        }
        // Gives every tracked call up to 5 s in total to get a reply; calls still unanswered after
        // that are left without one.
        until(5_000) { posted.all { id -> messages.any { it.getString("callbackId") == id } }.takeIf { it } }
        out.flush()
    }

    /** Destroys the activity, so each plugin's handleOnDestroy runs. */
    override fun close() {
        // Steps the activity through pause, stop and destroy in that order, then idles to deliver
        // anything sent during teardown.
        controller.pause().stop().destroy()
        idle()
    }

    companion object {
        private const val FROM_NATIVE = "window.Capacitor.fromNative("
        /**
         * Built at run time, so it is a distinct object; the === check in run() cannot be matched
         * by an input line with the same text.
         */
        private val END = String(charArrayOf('\u0000'))
    }

    /** Keeps every script the bridge evaluates; Robolectric's own WebView shadow keeps only the last. */
    @Implements(WebView::class)
    class RecordingWebView : ShadowWebView() {
        @Implementation
        override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
            // Each script is recorded before the shadow handles it, and the queue lets idle() take
            // the scripts in order.
            scripts.add(script)
            super.evaluateJavascript(script, callback)
        }

        companion object {
            /**
             * Shared by every instance and cleared by each new ExampleApp.
             */
            val scripts = LinkedBlockingQueue<String>()
        }
    }
}

/** The example app with its stand-ins: the JUnit class that starts it under Robolectric. */
@RunWith(StandInRunner::class)
@Config(
    shadows = [
        ExampleApp.RecordingWebView::class,
        StandInScanner.ShadowStandInUsbManager::class,
        StandInScanner.ShadowStandInConnection::class,
        StandInScanner.ShadowStandInRequest::class,
        StandInPrinters.ShadowStandInStarPrinter::class,
        StandInPrinters.ShadowStandInDiscoveryFactory::class,
    ],
)
/**
 * Test classes extend this to get StandInRunner and the shadows that send WebView scripts, USB
 * traffic and printer calls to RecordingWebView, StandInScanner and StandInPrinters.
 */
abstract class ExampleAppRun
