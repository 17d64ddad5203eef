/*
 * Turns a CalibrationData into the ordered list of packets the driver writes after INIT. Only the
 * coefficient packet is built here, by dataLoad; the other packets come from ScannerCommands
 * constants and setMotorCurrent.
 */
package com.cyleto.capacitor.scanprint

object InitSequenceBuilder {
    /**
     * The packets written after INIT and the first status poll. Nothing fixes their order, so the
     * plainest is taken: the data-load tables by id (coefficients, gamma, then the motor timing
     * table when [sendMotorTable] is set), then CONFIG_SET, CONFIG_MOTOR, CONFIG_LIGHT and the
     * calibration's motor current.
     */
    fun buildInitSequence(calibration: CalibrationData, sendMotorTable: Boolean): List<ByteArray> {
        // The header carries the payload length little-endian, so the default 500-byte payload
        // gives 0xF4, 0x01, and the packet is COEFF_DATA_SIZE bytes: 500 plus the 6-byte header.
        val packets = mutableListOf(dataLoad(ScannerConstants.DATA_LOAD_COEFF, calibration.coefficients))
        packets.add(ScannerCommands.GAMMA_TABLE)
        if (sendMotorTable) packets.add(ScannerCommands.MOTOR_TIMING_TABLE)
        packets.add(ScannerCommands.CONFIG_SET)
        packets.add(ScannerCommands.CONFIG_MOTOR)
        packets.add(ScannerCommands.CONFIG_LIGHT)
        packets.add(ScannerCommands.setMotorCurrent(calibration.motorCurrent))
        return packets
    }

    // Same layout as GAMMA_TABLE: 0x26, table id, two zero bytes, payload length (LE), payload.
    private fun dataLoad(table: Int, payload: ByteArray): ByteArray = byteArrayOf(
        0x26, table.toByte(),
        0x00, 0x00,
        (payload.size and 0xFF).toByte(), (payload.size shr 8 and 0xFF).toByte()
    ) + payload
}
