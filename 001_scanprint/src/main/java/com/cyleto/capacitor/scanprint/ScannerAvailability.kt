/*
 * Holds the scanner's availability result, with optional device identification.
 */
package com.cyleto.capacitor.scanprint

data class ScannerAvailability(
    val available: Boolean,
    val hasPermission: Boolean,
    val deviceName: String? = null,
    val vendorId: Int? = null,
    val productId: Int? = null,
)
