/*
 * Defines the sealed set of scanner events: finished images, errors, parsed or raw status, and
 * device attach or detach. A `when` over ScannerEvent can cover every case without an else branch.
 */
package com.cyleto.capacitor.scanprint

/**
 * Events reported by the scanner.
 */
sealed class ScannerEvent {
    data class ScanComplete(
        val imageBase64: String,
        val imageMimeType: String,
        val imageDataUrl: String,
        val width: Int,
        val height: Int,
        val colourPlanes: Int,
        val bitsPerPlane: Int,
    ) : ScannerEvent()
    data class Error(val code: Int, val message: String, val isDebug: Boolean) : ScannerEvent()
    data class StatusUpdate(val status: ScannerStatus) : ScannerEvent()
    /**
     * Carries status as plain integers plus a hex string, unlike StatusUpdate, which wraps a
     * parsed ScannerStatus.
     */
    data class StatusPoll(
        val compositeStatus: Int,
        val state: Int,
        val flags: Int,
        val subState: Int,
        val statusByte2: Int,
        val lineCounter: Int,
        val pollSeq: Int,
        val rawHex: String,
        val calibrationStatus: String
    ) : ScannerEvent()
    data class ScannerAttached(val deviceName: String, val vendorId: Int, val productId: Int, val hasPermission: Boolean) : ScannerEvent()
    /**
     * Has no fields, so one shared instance stands for every detach.
     */
    data object ScannerDetached : ScannerEvent()
}
