/*
 * Exposes a Capacitor plugin that lets JavaScript check availability, request Bluetooth
 * permission, discover, connect, disconnect, read status and print receipts, and every method ends
 * by resolving or rejecting its PluginCall. Apart from the synchronous availability and permission
 * paths, each method launches a coroutine on the plugin scope and hands the work to the shared
 * StarXpandPrinterManager. StarMapper and StarPrintBuilder turn JavaScript options into manager
 * inputs and manager results back into JSObjects. The manager is created in load, so plugin
 * methods rely on load having run first. After a successful connect, disconnect or print, a
 * "statusChanged" event carries the manager's current state.
 */
package com.cyleto.capacitor.starxpand

import android.Manifest
import android.os.Build
import android.util.Log
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * One alias covers both BLUETOOTH_CONNECT and BLUETOOTH_SCAN, so a single request asks for both
 * and a single state check reports on both.
 */
@CapacitorPlugin(
    name = "StarXpand",
    permissions = [
        Permission(
            alias = "bluetooth",
            strings = [Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN],
        ),
    ],
)
class StarXpandPlugin : Plugin() {

    companion object {
        private const val TAG = "StarXpandPlugin"
    }

    /**
     * It is assigned only in load, so touching it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var manager: StarXpandPrinterManager

    /**
     * The coroutine bodies start on the main thread, and SupervisorJob keeps one failed call from
     * cancelling the other calls still running.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    override fun load() {
        manager = StarXpandPrinterManager(context)
    }

    override fun handleOnDestroy() {
        // Calls still running in the scope end with the plugin.
        scope.cancel()
        manager.cleanup()
    }

    @PluginMethod
    fun isAvailable(call: PluginCall) {
        val result = JSObject().apply {
            // True only on API 29 (Q) or later, so an API 28 device gets false.
            put("available", Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        }
        call.resolve(result)
    }

    @PluginMethod
    override fun requestPermissions(call: PluginCall) {
        // Below API 31 (S) these runtime Bluetooth permissions do not exist, so it reports
        // "granted" without showing a prompt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            val result = JSObject().apply {
                put("bluetooth", PermissionState.GRANTED.toString().lowercase())
            }
            call.resolve(result)
            return
        }

        // The result of the request is delivered to permissionsCallback, which is named here as a
        // string.
        requestPermissionForAlias("bluetooth", call, "permissionsCallback")
    }

    @PermissionCallback
    private fun permissionsCallback(call: PluginCall) {
        val result = JSObject().apply {
            // The state name is lowercased, so GRANTED is reported as "granted".
            put("bluetooth", getPermissionState("bluetooth").toString().lowercase())
        }
        call.resolve(result)
    }

    @PluginMethod
    fun discoverPrinters(call: PluginCall) {
        if (!ensureBluetoothPermissionWhenNeeded(call, "discoverPrinters")) {
            return
        }

        val options = call.data
        // If the caller omits discoveryTimeMs, discovery uses 10 000 ms.
        val discoveryTimeMs = options.optInt("discoveryTimeMs", 10_000)

        scope.launch {
            try {
                // The mapping runs inside the try, so bad interfaceTypes lead to a
                // DISCOVERY_FAILED rejection instead of an uncaught crash.
                val interfaceTypes = StarMapper.toInterfaceTypes(options.optJSONArray("interfaceTypes"))
                val printers = manager.discover(interfaceTypes, discoveryTimeMs)
                val printersJson = JSArray()
                printers.forEach { printersJson.put(StarMapper.printerToJs(it)) }
                val result = JSObject().apply { put("printers", printersJson) }
                call.resolve(result)
            } catch (timeout: TimeoutCancellationException) {
                reject(call, "DISCOVERY_TIMEOUT", "Discovery timed out before completion", timeout)
            } catch (ex: Exception) {
                reject(call, "DISCOVERY_FAILED", "Failed to discover printers", ex)
            }
        }
    }

    @PluginMethod
    fun connect(call: PluginCall) {
        if (!ensureBluetoothPermissionWhenNeeded(call, "connect")) {
            return
        }

        // Either value can be null and is passed on unchanged; if the mapper then throws
        // IllegalArgumentException, the call is rejected with INVALID_ARGUMENT.
        val interfaceType = call.getString("interfaceType")
        val identifier = call.getString("identifier")

        scope.launch {
            try {
                val settings = StarMapper.toConnectionSettings(interfaceType, identifier)
                val printer = manager.connect(settings)
                val result = JSObject().apply {
                    put("connected", true)
                    put("printer", StarMapper.printerToJs(printer))
                }
                call.resolve(result)
                notifyListeners("statusChanged", statusEvent())
            } catch (ex: IllegalArgumentException) {
                reject(call, "INVALID_ARGUMENT", ex.message ?: "Invalid connect options", ex)
            } catch (ex: Exception) {
                reject(call, "CONNECT_FAILED", "Failed to connect printer", ex)
            }
        }
    }

    @PluginMethod
    fun disconnect(call: PluginCall) {
        // Disconnect skips the permission check and always goes to the manager.
        scope.launch {
            try {
                manager.disconnect()
                val result = JSObject().apply { put("disconnected", true) }
                call.resolve(result)
                notifyListeners("statusChanged", statusEvent())
            } catch (ex: Exception) {
                reject(call, "DISCONNECT_FAILED", "Failed to disconnect printer", ex)
            }
        }
    }

    @PluginMethod
    fun getStatus(call: PluginCall) {
        scope.launch {
            try {
                val result = JSObject().apply {
                    put("connected", manager.isConnected())
                    // The status key is added only while connected, so a disconnected printer
                    // gives just {connected: false}.
                    if (manager.isConnected()) {
                        put("status", manager.getStatus())
                    }
                }
                call.resolve(result)
            } catch (ex: Exception) {
                reject(call, "NATIVE_ERROR", "Failed to retrieve status", ex)
            }
        }
    }

    @PluginMethod
    fun printReceipt(call: PluginCall) {
        // There is no permission check here, and a missing sections array reaches the builder as
        // null.
        val options = call.data
        val sections = options.optJSONArray("sections")
        val requestedRenderMode = call.getString("renderMode")

        scope.launch {
            try {
                // A disconnected printer is rejected before any commands are built.
                if (!manager.isConnected()) {
                    reject(call, "NOT_CONNECTED", "Printer not connected")
                    return@launch
                }

                val printerModel = manager.currentPrinterModel()
                val printerIdentifier = manager.currentPrinterIdentifier()
                val isCurrentPrinterGraphicsOnly = manager.isCurrentPrinterGraphicsOnly()

                // The commands are built before printing, so a builder exception means nothing is
                // sent to the printer.
                val commands = StarPrintBuilder.build(
                    sections,
                    requestedRenderMode,
                    isCurrentPrinterGraphicsOnly,
                    printerModel,
                    printerIdentifier,
                )
                manager.print(commands)

                val result = JSObject().apply {
                    put("printed", true)
                    // The reported mode is worked out again from the same two inputs that were
                    // given to build.
                    put("renderMode", StarPrintBuilder.resolveRenderMode(requestedRenderMode, isCurrentPrinterGraphicsOnly))
                }
                call.resolve(result)
                notifyListeners("statusChanged", statusEvent())
                Log.d(TAG, "printReceipt model=$printerModel identifier=$printerIdentifier requestedRenderMode=$requestedRenderMode graphicsOnly=$isCurrentPrinterGraphicsOnly")
            } catch (ex: IllegalArgumentException) {
                reject(call, "INVALID_ARGUMENT", ex.message ?: "Invalid print options", ex)
            } catch (ex: Exception) {
                reject(call, "PRINT_FAILED", "Failed to print receipt", ex)
            }
        }
    }

    private fun ensureBluetoothPermissionWhenNeeded(call: PluginCall, method: String): Boolean {
        val interfaceType = call.getString("interfaceType")
        val interfaceTypes = call.data.optJSONArray("interfaceTypes")

        // The array is matched as JSON text, so ["lan","bluetooth"] counts as Bluetooth, and so
        // does any element whose text contains "bluetooth".
        val bluetoothRequested = interfaceType == "bluetooth" ||
            interfaceTypes?.toString()?.contains("bluetooth") == true

        val requiresRuntime = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

        // This only rejects and never prompts, so JavaScript must call requestPermissions first;
        // below API 31 the check always passes.
        if (requiresRuntime && bluetoothRequested && getPermissionState("bluetooth") != PermissionState.GRANTED) {
            reject(call, "PERMISSION_DENIED", "Bluetooth permission is required for $method")
            return false
        }

        return true
    }

    private fun statusEvent(): JSObject {
        val event = JSObject().apply {
            put("connected", manager.isConnected())
        }

        // The printer key is left out whenever the manager returns no current printer info.
        manager.currentPrinterInfo()?.let {
            event.put("printer", it)
        }

        return event
    }

    private fun reject(
        call: PluginCall,
        code: String,
        message: String,
        ex: Throwable? = null,
    ) {
        if (ex != null) {
            // A Throwable that is not an Exception, such as an Error, is wrapped so it fits
            // reject's Exception parameter.
            call.reject(message, code, ex as? Exception ?: Exception(ex))
        } else {
            // With no exception, the code is also placed in the data object sent with the
            // rejection.
            call.reject(message, code, JSObject().apply { put("code", code) })
        }
    }
}
