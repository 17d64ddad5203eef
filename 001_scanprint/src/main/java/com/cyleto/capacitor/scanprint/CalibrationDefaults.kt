/*
 * Each call builds a new CalibrationData with its own zeroed array, which may be changed freely;
 * its source reads "defaults motorCurrent=0xff" in calibrationStatus.
 */
package com.cyleto.capacitor.scanprint

object CalibrationDefaults {
    /**
     * Nothing gives default values, so the plainest are taken: full motor current (0xFF, as
     * MOTOR_ENABLE and the light-on commands send) and an all-zero coefficient payload.
     */
    fun create(): CalibrationData = CalibrationData(
        motorCurrent = 0xFF,
        coefficients = ByteArray(ScannerConstants.COEFF_DATA_SIZE - 6),
        source = "defaults",
    )
}
