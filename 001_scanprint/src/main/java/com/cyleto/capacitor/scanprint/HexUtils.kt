/*
 * Reads hex pairs into bytes; an odd final digit is ignored, because length / 2 rounds down.
 */
package com.cyleto.capacitor.scanprint

object HexUtils {
    /**
     * Two hex digits per byte, high nibble first: "2603" gives 0x26, 0x03.
     */
    fun hexToBytes(hex: String): ByteArray =
        ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}
