/*
 * Connects a USB scanner to JavaScript through Capacitor. JS method calls are forwarded to a
 * ScanPrintScanner created in load, and each ScannerEvent it emits is posted to the main thread
 * and turned into a named listener notification. The scanner is lateinit, so load must run before
 * any plugin method. Only handleOnDestroy checks whether the scanner was initialized. Most methods
 * resolve at once with data read from the scanner, while initialize resolves or rejects through
 * the callbacks it hands over.
 */
package com.cyleto.capacitor.scanprint

import android.os.Handler
import android.os.Looper
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "ScanPrint")
class ScanPrintPlugin : Plugin() {

    /**
     * Assigned in load; reading it before then throws UninitializedPropertyAccessException.
     */
    private lateinit var scanner: ScanPrintScanner
    /**
     * Bound to the main looper so that events raised on any scanner thread reach dispatchEvent and
     * notifyListeners on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun load() {
        // The lambda is the scanner's only path for sending events back to this plugin.
        scanner = ScanPrintScanner(context) { event ->
            // Dispatch events on the main thread
            mainHandler.post { dispatchEvent(event) }
        }
        // Monitor USB attach/detach
        scanner.startUsbMonitoring()
    }

    override fun handleOnDestroy() {
        // Guards the case where load never ran, where touching the lateinit field would throw.
        if (::scanner.isInitialized) {
            scanner.stopUsbMonitoring()
            scanner.disconnect()
        }
        // The parent teardown runs only after USB monitoring has stopped and the device is
        // disconnected.
        super.handleOnDestroy()
    }

    // ── Methods called from JS ──────────────────────────────────────────

    @PluginMethod
    fun isAvailable(call: PluginCall) {
        val availability = scanner.checkAvailability()
        val ret = JSObject()
        ret.put("available", availability.available)
        ret.put("hasPermission", availability.hasPermission)
        // Optional fields are left out of the result when null, rather than being put as null
        // values.
        availability.deviceName?.let { ret.put("deviceName", it) }
        availability.vendorId?.let { ret.put("vendorId", it) }
        availability.productId?.let { ret.put("productId", it) }
        call.resolve(ret)
    }

    @PluginMethod
    fun initialize(call: PluginCall) {
        // The call stays pending until the scanner invokes one of these callbacks; on success it
        // resolves with {version}.
        scanner.initialize(
            { version ->
                val ret = JSObject()
                ret.put("version", version)
                call.resolve(ret)
            },
            { msg -> call.reject(msg) },
        )
    }

    @PluginMethod
    fun calibrate(call: PluginCall) {
        // The early return inside run exits calibrate, so a call without "step" is rejected and
        // never reaches the scanner.
        val step = call.getInt("step") ?: run {
            call.reject("step is required")
            return
        }
        // If "param" is absent it defaults to 0, so {step: 2} becomes calibrate(2, 0).
        val param = call.getInt("param") ?: 0
        // A failed calibration still resolves, with success false, rather than rejecting.
        val success = scanner.calibrate(step, param)
        val ret = JSObject()
        ret.put("success", success)
        call.resolve(ret)
    }

    @PluginMethod
    fun rejectPaper(call: PluginCall) {
        scanner.rejectPaper()
        call.resolve()
    }

    @PluginMethod
    fun disconnect(call: PluginCall) {
        scanner.disconnect()
        call.resolve()
    }

    /**
     * Returns the current composite status, the last polled scanner status
     * and the calibration status.
     */
    @PluginMethod
    fun getStatus(call: PluginCall) {
        // These keys mirror the statusPoll event payload, so JS can handle a pulled status and a
        // pushed one the same way.
        val s = scanner.getLastScannerStatus()
        val ret = JSObject()
        ret.put("status", scanner.getStatus())
        ret.put("state", s.state)
        ret.put("flags", s.flags)
        ret.put("subState", s.subState)
        ret.put("statusByte2", s.statusByte2)
        ret.put("lineCounter", s.lineCounter)
        ret.put("pollSeq", s.pollSeq)
        ret.put("rawHex", s.rawHex())
        ret.put("calibrationStatus", scanner.getCalibrationStatus())
        call.resolve(ret)
    }

    // ── Events sent to JS ───────────────────────────────────────────────

    private fun dispatchEvent(event: ScannerEvent) {
        when (event) {
            is ScannerEvent.ScanComplete -> {
                val data = JSObject()
                data.put("imageBase64", event.imageBase64)
                data.put("imageMimeType", event.imageMimeType)
                data.put("imageDataUrl", event.imageDataUrl)
                data.put("width", event.width)
                data.put("height", event.height)
                data.put("colourPlanes", event.colourPlanes)
                data.put("bitsPerPlane", event.bitsPerPlane)
                notifyListeners("scanComplete", data)
            }

            is ScannerEvent.Error -> {
                val data = JSObject()
                data.put("code", event.code)
                data.put("message", event.message)
                data.put("isDebug", event.isDebug)
                notifyListeners("scanError", data)
            }

            is ScannerEvent.StatusUpdate -> {
                // Not forwarded; only StatusPoll is sent to JS
            }

            is ScannerEvent.StatusPoll -> {
                val data = JSObject()
                data.put("status", event.compositeStatus)
                data.put("state", event.state)
                data.put("flags", event.flags)
                data.put("subState", event.subState)
                data.put("statusByte2", event.statusByte2)
                data.put("lineCounter", event.lineCounter)
                data.put("pollSeq", event.pollSeq)
                data.put("rawHex", event.rawHex)
                data.put("calibrationStatus", event.calibrationStatus)
                notifyListeners("statusPoll", data)
            }

            is ScannerEvent.ScannerAttached -> {
                val data = JSObject()
                data.put("deviceName", event.deviceName)
                data.put("vendorId", event.vendorId)
                data.put("productId", event.productId)
                data.put("hasPermission", event.hasPermission)
                notifyListeners("scannerAttached", data)
            }

            is ScannerEvent.ScannerDetached -> {
                // Carries an empty payload, so listeners learn only that a detach happened.
                val data = JSObject()
                notifyListeners("scannerDetached", data)
            }
        }
    }
}
