package com.cyleto.capacitor.scanprint

/**
 * What the init sequence loads into the scanner: the motor current and the coefficient table's
 * payload (COEFF_DATA_SIZE less the 6-byte data-load header).
 */
data class CalibrationData(
    val motorCurrent: Int,
    val coefficients: ByteArray,
    val source: String,
) {
    // Where this calibration came from, with the motor current it sends.
    fun calibrationStatus(): String = "$source motorCurrent=0x%02x".format(motorCurrent and 0xFF)
}
