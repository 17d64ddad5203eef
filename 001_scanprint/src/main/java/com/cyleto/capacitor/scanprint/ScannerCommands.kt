/*
 * Builds the byte sequences sent to the scanner. They are fixed opcodes and short command arrays,
 * small builders that put a caller's value into a fixed frame, three 28-byte register-write
 * blocks, and two bulk data tables. The gamma table is built at load time from 16-bit values
 * placed behind a length header. The motor table is parsed from a hex string. An init block checks
 * both tables against sizes and load ids in ScannerConstants, so a malformed table stops the
 * object from initialising.
 */
package com.cyleto.capacitor.scanprint

import java.nio.ByteBuffer
import java.nio.ByteOrder

object ScannerCommands {
    const val INIT: Byte = 0x04
    const val POLL_STATUS: Byte = 0xA3.toByte()
    const val LINE_TRIGGER: Byte = 0x23

    val STATUS_ACK = byteArrayOf(0x20, 0x07, 0x00)
    val MOTOR_ENABLE = byteArrayOf(0x20, 0x01, 0xFF.toByte())
    val LIGHT_CH1_OFF = byteArrayOf(0x25, 0x01, 0x00)
    val LIGHT_CH1_ON = byteArrayOf(0x25, 0x01, 0xFF.toByte())
    val LIGHT_CH2_ON = byteArrayOf(0x25, 0x02, 0xFF.toByte())
    val START_SCAN = byteArrayOf(0x29, 0x00)

    /**
     * Same five bytes as armAcquisition() called with its defaults.
     */
    val ARM_ACQUISITION = byteArrayOf(0x28, 0x00, 0x00, 0x00, 0x00)

    /**
     * armAcquisition always sets the last byte to 0x00, so only this constant gives the form that
     * ends in 0x01.
     */
    val ARM_ACQUISITION_EXTENDED = byteArrayOf(0x28, 0xC8.toByte(), 0x00, 0x2C, 0x01)

    val REQUEST_LINE = byteArrayOf(0x0D, 0x00)
    val REQUEST_LINE_AUTO = byteArrayOf(0x0D, 0x01)
    val END_LINE = byteArrayOf(0x08, 0x00)

    val CONFIG_MOTOR = byteArrayOf(0x1B, 0x03, 0x00, 0x20, 0x00, 0x00, 0x01)
    val CONFIG_LIGHT = byteArrayOf(0x1B, 0x04, 0x50, 0x1F, 0x00, 0x01, 0x01)
    val CONFIG_WRITE_SCAN_ACTIVE = byteArrayOf(0x1B, 0x09, 0x50, 0x1F, 0x80.toByte(), 0x01, 0x10)
    val CONFIG_SHUTDOWN = byteArrayOf(0x1B, 0x06, 0x00, 0x20, 0x00, 0x00, 0x01)
    val CONFIG_SET = configSet(18)

    /**
     * toByte keeps only the low byte of widthField, so 300 becomes 44 and a negative value wraps;
     * CONFIG_SET is this frame with the default 18.
     */
    fun configSet(widthField: Int = 18): ByteArray = byteArrayOf(0x27, 0x00, widthField.toByte(), 0x00, 0x00, 0x00, 0x61, 0x00, 0x00)
    fun armAcquisition(param1: Byte = 0, param2: Byte = 0, param3: Byte = 0): ByteArray = byteArrayOf(0x28, param1, param2, param3, 0x00)

    private fun hexToBytes(hex: String): ByteArray = HexUtils.hexToBytes(hex)

    // Each of these arrays is 28 bytes.
    val CIS_REG_WRITE_04 = byteArrayOf(
        0x21, 0x04, 0xFF.toByte(), 0x01,
        0x31, 0x02,
        0x31, 0x03,
        0x03, 0x20,
        0x6F, 0x21,
        0x6A, 0x22,
        0x76, 0x24,
        0x00, 0x28,
        0x69, 0x25,
        0x00, 0x29,
        0x63, 0x26,
        0x00, 0x2A,
        0x65, 0x00
    )

    val CIS_REG_WRITE_44 = byteArrayOf(
        0x21, 0x44, 0xFF.toByte(), 0x41,
        0x31, 0x42,
        0x31, 0x43,
        0x03, 0x60,
        0x6F, 0x61,
        0x6A, 0x62,
        0x76, 0x64,
        0x01, 0x68,
        0x6D, 0x65,
        0x00, 0x69,
        0x63, 0x66,
        0x00, 0x6A,
        0x64, 0x40
    )

    /**
     * Values above 0x7F need toByte() because byteArrayOf takes Byte, whose range ends at 127.
     */
    val CIS_REG_WRITE_84 = byteArrayOf(
        0x21, 0x84.toByte(), 0xFF.toByte(), 0x81.toByte(),
        0x31, 0x82.toByte(),
        0x31, 0x83.toByte(),
        0x03, 0xA0.toByte(),
        0x6F, 0xA1.toByte(),
        0x6A, 0xA2.toByte(),
        0x76, 0xA4.toByte(),
        0x01, 0xA8.toByte(),
        0x69, 0xA5.toByte(),
        0x00, 0xA9.toByte(),
        0x64, 0xA6.toByte(),
        0x00, 0xAA.toByte(),
        0x64, 0x80.toByte()
    )

    // Header: command 0x26, table 0x02, two zero bytes, then the payload length (little-endian)
    // followed by the 16-bit little-endian gamma values.
    val GAMMA_TABLE: ByteArray = run {
        val values = shortArrayOf(
            3061, 1029, 694, 521, 410, 332, 272, 225, 186, 154,
            127, 103, 82, 63, 47, 32, 18, 6, 0
        )
        // Each Short is written low byte first, so 3061 (0x0BF5) becomes 0xF5, 0x0B; every value
        // fits a signed Short.
        val buffer = ByteBuffer.allocate(values.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        buffer.apply { values.forEach { putShort(it) } }
        val payload = buffer.array()
        // The payload length is split into a low and a high byte: 38 gives 0x26 then 0x00.
        byteArrayOf(
            0x26, 0x02,
            0x00, 0x00,
            (payload.size and 0xFF).toByte(), (payload.size shr 8 and 0xFF).toByte()
        ) + payload
    }

    val MOTOR_TIMING_TABLE = hexToBytes(
        "26030000c4007512641ab21b5f1cce1c1c1d581d871dad1dcd1de91d011e161e281e391e481e551e621e6d1e771e811e8a1e931e9a1ea21ea91eaf1eb51ebb1ec11ec61ecb1ed01ed51ed91edd1ee11ee51ee91eec1ef01ef31ef61ef91efc1eff1e021f041f071f0a1f0c1f0e1f111f131f151f171f191f1b1f1d1f1f1f211f231f251f271f281f2a1f2c1f2d1f2f1f301f321f331f351f361f371f391f3a1f3b1f3d1f3e1f3f1f401f411f431f441f451f461f471f481f491f4a1f4b1f4c1f4d1f4e1f4f1f501f511f"
    )

    /**
     * An object runs its property initializers and init blocks in declaration order, so both
     * tables already exist here. A failed require throws IllegalArgumentException, which makes the
     * first access to ScannerCommands fail.
     */
    init {
        // 19 gamma values × 2 bytes = 38-byte payload, plus the 6-byte header, gives 44.
        require(GAMMA_TABLE.size == ScannerConstants.GAMMA_DATA_SIZE)
        // The length check catches a truncated or mistyped hex string.
        require(MOTOR_TIMING_TABLE.size == ScannerConstants.MOTOR_DATA_SIZE)
        require(GAMMA_TABLE[0] == 0x26.toByte() && GAMMA_TABLE[1] == ScannerConstants.DATA_LOAD_GAMMA.toByte())
        require(MOTOR_TIMING_TABLE[0] == 0x26.toByte() && MOTOR_TIMING_TABLE[1] == ScannerConstants.DATA_LOAD_MOTOR.toByte())
    }

    /**
     * Only the low byte of motorCurrent is sent, so 256 yields 0x00.
     */
    fun setMotorCurrent(motorCurrent: Int): ByteArray = byteArrayOf(0x22, 0x00, motorCurrent.toByte())
}
