/*
 * Tests, run without the example app, that pin the byte-level rules the bridge tests rest on. They
 * cover the order and layout of InitSequenceBuilder's packets and how ScannerStatus reads status
 * vectors of any length. They also cover the mapping from stride to decode config, the row and
 * column flips and tap orders in ImageUtils, and stride detection in RawAnalysis. The bytes helper
 * lets values above 127 be written as plain ints.
 */
package com.cyleto.capacitor.scanprint

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the ScanPrint jobs rest on: init sequence, status vector, decode configs, raster decode, stride analysis. */
class ScanPrintRulesTest {
    /**
     * Keeps only each int's low 8 bits, so 0xFF becomes the byte -1.
     */
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    @Test
    fun initSequenceLoadsTablesThenConfigAndMotorCurrent() {
        // 0x1A5 does not fit in one byte, yet the expected motor-current packet ends with its low
        // byte 0xA5 alone.
        val calibration = CalibrationDefaults.create().copy(motorCurrent = 0x1A5)
        val with = InitSequenceBuilder.buildInitSequence(calibration, true)
        val without = InitSequenceBuilder.buildInitSequence(calibration, false)
        val tail = listOf(ScannerCommands.CONFIG_SET, ScannerCommands.CONFIG_MOTOR, ScannerCommands.CONFIG_LIGHT, bytes(0x22, 0x00, 0xA5))
        fun lists(packets: List<ByteArray>) = packets.map { it.toList() }
        // with[0] is compared with itself here; its contents are checked byte by byte below.
        assertEquals(lists(listOf(with[0], ScannerCommands.GAMMA_TABLE, ScannerCommands.MOTOR_TIMING_TABLE) + tail), lists(with))
        assertEquals(lists(listOf(without[0], ScannerCommands.GAMMA_TABLE) + tail), lists(without))

        val coeff = with[0]
        assertEquals(ScannerConstants.COEFF_DATA_SIZE, coeff.size)
        // 0xF4, 0x01 is 500 little-endian: COEFF_DATA_SIZE less the 6-byte header.
        assertArrayEquals(bytes(0x26, ScannerConstants.DATA_LOAD_COEFF, 0, 0, 0xF4, 0x01), coeff.copyOf(6))
        assertArrayEquals(calibration.coefficients, coeff.copyOfRange(6, coeff.size))
        assertEquals(ScannerConstants.MOTOR_DATA_SIZE, ScannerCommands.MOTOR_TIMING_TABLE.size)
    }

    @Test
    fun scannerStatusReadsShortAndFullVectors() {
        // A 3-byte vector: fields past the bytes given read as 0 instead of throwing.
        val short = ScannerStatus(bytes(0x01, 0x08, 0x07))
        assertEquals(7, short.zone)
        assertEquals(0, short.subState)
        assertEquals(0, short.lineCounter)
        assertEquals(0, short.pollSeq)
        // Seven bytes still fall short of lineCounter, which therefore reads 0.
        assertEquals(0, ScannerStatus(bytes(0, 0, 0, 4, 1, 2, 3)).lineCounter)
        assertEquals(0, ScannerStatus(ByteArray(0)).state)

        // In this 17-byte vector, lineCounter is bytes 4–7 little-endian (0x80000201) and pollSeq
        // is bytes 12–13 (0x2710 = 10000). rawHex stops at 16 bytes, which drops the 0xEE.
        val full = ScannerStatus(bytes(0xFF, 0x04, 0, 5, 0x01, 0x02, 0, 0x80, 0, 0, 0, 0, 0x10, 0x27, 0, 0, 0xEE))
        assertEquals(255, full.state)
        assertEquals(0x80000201.toInt(), full.lineCounter)
        assertEquals(10000, full.pollSeq)
        assertEquals("ff040005010200800000000010270000", full.rawHex())
        assertTrue(full.isPaperPresent)
        assertFalse(full.isPaperDetect)

        assertTrue(ScannerStatus(bytes(0x01, 0, 0, 5)).isScanComplete)
        assertTrue(ScannerStatus(bytes(0x00, 0x08, 0, 4)).let { it.isLineReady && it.isAcquisitionArmed })
        assertTrue(ScannerStatus(bytes(0x03, 0)).isIdle && ScannerStatus(bytes(0, 0, 0, 0)).isAtRest)
        assertFalse(ScannerStatus(bytes(0, 0, 0, 1)).isAtRest)
        // ScannerStatus compares by byte content, not by array identity.
        assertEquals(ScannerStatus(bytes(1, 2)), ScannerStatus(bytes(1, 2)))
    }

    @Test
    fun strideMapsToDecodeConfig() {
        // Returns width, planes and stride as one Triple, so each mapping fits on a line.
        fun cfg(stride: Int) = ImageUtils.decodeConfigForStride(stride).let { Triple(it.widthPx, it.colourPlanes, it.lineStrideBytes) }
        assertEquals(Triple(1728, 1, 1728), cfg(1728))
        // A colour stride is three bytes per pixel: 2592 / 3 = 864 px.
        assertEquals(Triple(864, 3, 2592), cfg(2592))
        assertEquals(Triple(1296, 3, 3888), cfg(3888))
        assertEquals(Triple(1728, 3, 5184), cfg(5184))
        assertEquals(Triple(1440, 3, 4320), cfg(4320))
        // A stride matching no listed layout becomes one plane whose width equals the stride.
        assertEquals(Triple(1000, 1, 1000), cfg(1000))
        // Zero does not give zero: width 1 and stride 4.
        assertEquals(Triple(1, 1, 4), cfg(0))
        // 1001 one-bit pixels fill 126 bytes, yet the stride is 128, just as one pixel gave 4
        // above.
        assertEquals(128, ScanImageConfig(1001, 1, 1).lineStrideBytes)
        assertEquals(ImageUtils.decodeConfigForDevice(ScannerConstants.EDEV200A6_864).lineStrideBytes, 2592)
    }

    @Test
    fun decodeFlipsRowsAndColumnsAndReadsTapLayouts() {
        // 1 bit, 16 px, 2 lines: the stored last line is the top row, and columns run right to left.
        val oneBit = ScanImageConfig(16, 1, 1)
        val (grey, w, h) = ImageUtils.decodeGreyForTest(bytes(0, 0, 0, 0, 0x80, 0, 0, 0), oneBit, 2)
        assertEquals(16 to 2, w to h)
        // Its one ink bit (the first of line 1) lands at the end of row 0.
        assertEquals(listOf(15), (0 until 32).filter { grey[it].toInt() == 0 })

        // Three 2 px planes: pixel p of plane s is byte p * 3 + s; layout 1 reads planes 2, 1, 0.
        val colour = ScanImageConfig(2, 3, 8)
        val line = bytes(10, 20, 30, 11, 21, 31)
        val read = { tap: Int -> ImageUtils.decodeGreyForTest(line, colour, 1, tap).first.map { it.toInt() and 0xFF } }
        // Each pair holds one plane's two pixels in reversed order; taps 0 and 1 put the planes in
        // opposite orders.
        assertEquals(listOf(31, 30, 21, 20, 11, 10), read(0))
        assertEquals(listOf(11, 10, 21, 20, 31, 30), read(1))
        // The legacy tap keeps plane 1 only, so the output is 2 px wide, not 6.
        assertEquals(listOf(21, 20), read(ImageUtils.LEGACY_GREEN_TAP))
        // Past the end of a short buffer reads white.
        assertEquals(255, ImageUtils.decodeGreyForTest(ByteArray(0), colour, 1, 0).first[0].toInt() and 0xFF)
    }

    @Test
    fun rawAnalysisFindsTheRowStride() {
        val stride = 2592
        // Every row is the ramp (column × 7) mod 251, moved up by one every 8 rows, so the pattern
        // lines up at exactly 2592 bytes.
        val rows = ByteArray(stride * 40) { i -> (((i % stride) * 7 + (i / stride) / 8) % 251).toByte() }
        val result = RawAnalysis.analyze(rows)
        assertEquals(stride, result.bestStride)
        // A 3071-byte buffer of zeros yields bestStride 0.
        assertEquals(0, RawAnalysis.analyze(ByteArray(3071)).bestStride)
    }
}
