package com.cyleto.capacitor.scanprint

/**
 * Parsed view of the scanner status vector.
 *
 * Layout: State(0), Flags(1), Zone(2), SubState(3),
 *   LineCounter(4-7 LE), PollSeq(12-15 LE)
 *
 * Bytes missing from a short vector read as 0.
 */
data class ScannerStatus(val raw: ByteArray) {
    /**
     * Masking with 0xff maps the signed Byte into 0..255, so 0xFF reads as 255, not -1.
     */
    val state: Int get() = (if (raw.isNotEmpty()) raw[0] else 0).toInt() and 0xff
    val flags: Int get() = (if (raw.size > 1) raw[1] else 0).toInt() and 0xff
    val subState: Int get() = (if (raw.size > 3) raw[3] else 0).toInt() and 0xff
    /**
     * Needs all 8 bytes, else 0. Bytes 4..7 = 01 02 00 00 give 0x0201 = 513; a set top bit in byte
     * 7 yields a negative Int.
     */
    val lineCounter: Int get() = if (raw.size < 8) 0 else
        (raw[4].toInt() and 0xff) or
        ((raw[5].toInt() and 0xff) shl 8) or
        ((raw[6].toInt() and 0xff) shl 16) or
        ((raw[7].toInt() and 0xff) shl 24)

    // Little-endian poll sequence counter at raw[12..15].
    val pollSeq: Int get() = if (raw.size < 16) 0 else
        (raw[12].toInt() and 0xff) or
        ((raw[13].toInt() and 0xff) shl 8) or
        ((raw[14].toInt() and 0xff) shl 16) or
        ((raw[15].toInt() and 0xff) shl 24)

    // Idle: state 0x03 with no flags.
    val isIdle: Boolean get() = state == 0x03 && flags == 0x00

    // At rest: idle, or state 0x00 with no flags and subState 0x00.
    val isAtRest: Boolean get() = (state == 0x03 && flags == 0x00) ||
        (state == 0x00 && flags == 0x00 && subState == 0x00)

    // Paper present: either of flags bits 2 and 3 is set.
    val isPaperPresent: Boolean get() = (flags and 0b00001100) != 0

    // Paper detect: paper present while state is 0x03 or 0x00.
    val isPaperDetect: Boolean get() = isPaperPresent &&
        (state == 0x03 || state == 0x00)

    // Acquisition armed: state 0x00 with flags bit 3 set.
    val isAcquisitionArmed: Boolean get() =
        state == 0x00 && (flags and 0x08) != 0

    // Scanning: state 0x00 with paper present.
    val isScanning: Boolean get() = state == 0x00 && isPaperPresent

    // Line ready: scanning with subState 0x04.
    val isLineReady: Boolean get() = isScanning && subState == 0x04

    // Scan complete: state 0x01 with subState 0x05.
    val isScanComplete: Boolean get() = state == 0x01 && subState == 0x05

    // Post-scan: state 0x01 with subState 0x00.
    val isPostScan: Boolean get() = state == 0x01 && subState == 0x00

    // Post-trigger: scanning with subState 0x00.
    val isPostTrigger: Boolean get() = isScanning && subState == 0x00

    // Zone byte at raw[2].
    val zone: Int get() = (if (raw.size > 2) raw[2] else 0).toInt() and 0xff
    /**
     * Same value as zone, read from raw[2].
     */
    val statusByte2: Int get() = zone

    // Lower-case hex of the first 16 bytes, without separators.
    fun rawHex(): String = raw.take(16).joinToString("") { "%02x".format(it.toInt() and 0xff) }

    /**
     * A data class compares arrays by reference, so equality is redefined over the bytes; hashCode
     * below must stay consistent with it.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || this::class != other::class) return false
        other as ScannerStatus
        return raw.contentEquals(other.raw)
    }
    /**
     * Built from the array contents, matching equals.
     */
    override fun hashCode(): Int = raw.contentHashCode()
}
