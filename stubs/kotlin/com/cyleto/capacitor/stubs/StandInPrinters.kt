// A stand-in for Star printers, devices these machines lack: StarIO10's own printer I/O broadcasts
// on the network and needs Android-only native code. Robolectric shadows StarPrinter's I/O and the
// discovery factory with the stand-in printers below; everything else is the real SDK.
package com.cyleto.capacitor.stubs

import android.content.Context
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarConnectionSettings
import com.starmicronics.stario10.StarDeviceDiscoveryManager
import com.starmicronics.stario10.StarIO10NotFoundException
import com.starmicronics.stario10.StarPrinter
import com.starmicronics.stario10.StarPrinterStatus
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

object StandInPrinters {
    class Printer(val interfaceType: InterfaceType, val identifier: String) {
        @Volatile var hasError = false
        @Volatile var paperEmpty = false
        @Volatile var coverOpen = false
        @Volatile var drawerOpenCloseSignal = false
        /** The StarXpand command documents of the jobs it took, in order. */
        val jobs = CopyOnWriteArrayList<String>()
    }

    val printers = CopyOnWriteArrayList<Printer>()
    /** Called with each job a printer takes. */
    @Volatile var onJob: (Printer, String) -> Unit = { _, _ -> }

    fun reset() {
        printers.clear()
        onJob = { _, _ -> }
    }

    fun add(interfaceType: InterfaceType, identifier: String) = Printer(interfaceType, identifier).also { printers.add(it) }

    fun find(settings: StarConnectionSettings) =
        printers.firstOrNull { it.interfaceType == settings.interfaceType && it.identifier == settings.identifier }

    private fun <T> done(value: T): Deferred<T> = CompletableDeferred(value)

    @Implements(StarPrinter::class)
    class ShadowStandInStarPrinter {
        @RealObject lateinit var real: StarPrinter

        private fun printer() = find(real.connectionSettings)
            ?: throw StarIO10NotFoundException("Printer not found: ${real.connectionSettings.identifier}")

        @Implementation
        fun openAsync(): Deferred<Unit> = try {
            printer()
            done(Unit)
        } catch (e: StarIO10NotFoundException) {
            CompletableDeferred<Unit>().apply { completeExceptionally(e) }
        }

        @Implementation
        fun closeAsync(): Deferred<Unit> = done(Unit)

        @Implementation
        fun getStatusAsync(): Deferred<StarPrinterStatus> {
            val p = printer()
            val status = StarPrinterStatus()
            // The SDK's setters are Kotlin-internal: public in bytecode, hidden from Kotlin callers.
            fun set(name: String, value: Boolean) = StarPrinterStatus::class.java
                .getMethod("set$name\$stario10_forreactnativeRelease", Boolean::class.javaPrimitiveType)
                .invoke(status, value)
            set("HasError", p.hasError)
            set("PaperEmpty", p.paperEmpty)
            set("CoverOpen", p.coverOpen)
            set("DrawerOpenCloseSignal", p.drawerOpenCloseSignal)
            return done(status)
        }

        @Implementation
        fun printAsync(command: String): Deferred<Unit> {
            val p = printer()
            // The job is recorded and passed to onJob rather than sent to a printer as StarIO10
            // does, and it always succeeds.
            p.jobs.add(command)
            onJob(p, command)
            return done(Unit)
        }
    }

    @Implements(className = "com.starmicronics.stario10.StarDeviceDiscoveryManagerFactory\$Companion")
    class ShadowStandInDiscoveryFactory {
        @Implementation
        fun create(interfaceTypes: List<InterfaceType>, context: Context): StarDeviceDiscoveryManager =
            Discovery(interfaceTypes, context)
    }

    /** Reports the stand-in printers of the requested types, then finishes once the time has passed. */
    class Discovery(private val types: List<InterfaceType>, private val context: Context) : StarDeviceDiscoveryManager {
        override var callback: StarDeviceDiscoveryManager.Callback? = null
        override var discoveryTime = 10_000
        override var isEnabledFindSameDevice = false
        @Volatile private var thread: Thread? = null

        override fun startDiscovery() {
            thread = Thread {
                try {
                    for (p in printers.filter { it.interfaceType in types }) {
                        callback?.onPrinterFound(StarPrinter(StarConnectionSettings(p.interfaceType, p.identifier), context))
                    }
                    Thread.sleep(discoveryTime.toLong())
                    callback?.onDiscoveryFinished()
                } catch (_: InterruptedException) {
                }
            }.also { it.start() }
        }

        override fun stopDiscovery() {
            thread?.interrupt()
            thread = null
        }
    }
}
