/*
 * Gathers the numbers the scanner code shares: device and endpoint ids, poll intervals, timeouts
 * and limits, calibration command codes, device model codes, status bit flags, and data-table load
 * ids with their byte sizes. ScannerCommands checks its gamma and motor tables against
 * GAMMA_DATA_SIZE, MOTOR_DATA_SIZE, DATA_LOAD_GAMMA and DATA_LOAD_MOTOR when it initialises, so a
 * change to those values must match the table bytes there.
 */
package com.cyleto.capacitor.scanprint

object ScannerConstants {
    const val VID = 0x1142
    const val PID = 0x0F1D
    const val EP_OUT = 0x01
    /**
     * EP_DATA_IN and EP_STATUS_IN carry bit 0x80, the USB device-to-host direction bit, which
     * EP_OUT lacks.
     */
    const val EP_DATA_IN = 0x81
    const val EP_STATUS_IN = 0x82
    /**
     * Values with an L suffix are Long, while STREAM_READ_TIMEOUT_MS and the BURST_*_TIMEOUT_MS
     * values are Int, so callers that mix them may need conversions.
     */
    const val POLL_INTERVAL_MS = 155L
    const val STREAM_POLL_INTERVAL_MS = 15L
    const val STREAM_READ_TIMEOUT_MS = 50
    /**
     * This comes to 262,144 bytes, and four such buffers total 1,048,576.
     */
    const val STREAM_BUFFER_BYTES = 256 * 1024
    const val STREAM_BUFFER_COUNT = 4
    const val STREAM_REQUEST_WAIT_MS = 60L
    const val STREAM_REAP_TIMEOUT_MS = 500L
    const val STREAM_DATA_TIMEOUT_MS = 2_000L
    const val PAPER_OUT_DEBOUNCE_MS = 150L
    const val STREAM_TOTAL_TIMEOUT_MS = 30_000L
    const val MAX_SCAN_LINES = 6000
    const val TRIGGER_WAIT_MAX_POLLS = 1000
    const val TRANSITION_POLL_SLEEP_MS = 2L
    const val TRANSITION_MAX_BUDGET_MS = 2000L
    const val BURST_FIRST_TIMEOUT_MS = 300
    const val BURST_IDLE_TIMEOUT_MS = 40
    const val BURST_IDLE_ROUNDS = 3
    const val BURST_MAX_MS = 1500L
    const val PRIMING_READ_MAX_MS = 1000L
    const val PRIMING_READ_MAX_BYTES = 16384
    const val PRIMING_READ_IDLE_MS = 30L
    const val BULK_TIMEOUT_MS = 5000L
    const val STATUS_DEBUG_POLL_INTERVAL = 8
    const val COMMAND_BURST_PAUSE_MS = 155L
    const val IDLE_SETTLE_MAX_POLLS = 16
    const val INIT_COMMAND_DELAY_MS = 20L
    const val INIT_DELAY_AFTER_LARGE_PACKET_BYTES = 100
    const val SEND_MOTOR_TIMING_TABLE = true

    const val CV_CAL_STOPSCAN = 0
    const val CV_CAL_CALIBRATE = 1
    const val CV_CAL_SET_BW = 2
    const val CV_CAL_GET_BW = 3
    const val CV_CAL_SET_RESO = 4
    const val CV_CAL_GET_RESO = 5
    const val CV_CAL_STARTSCAN = 6
    const val CV_CAL_GET_LIGHT = 7
    const val CV_CAL_SET_LIGHT = 8
    const val CV_CAL_GET_DEV = 9
    const val CV_CAL_SET_DEV = 10
    const val CV_CAL_FORCESCAN = 11
    const val CV_CAL_GET_ALL = 12
    const val CV_CAL_SET_MOT = 13
    const val CV_CAL_SET_CURRENT = 15
    const val CV_CAL_MARGIN = 19
    const val CV_CAL_PAPER = 24
    const val CV_CAL_TERM = 25
    const val CV_CAL_STATUS_ACTIVITY = 37
    const val CV_CAL_FORCESCAN_STAY = 46
    const val CV_CAL_RECALIBRATE = 47
    const val CV_CAL_PRIME = 100
    const val CV_CAL_SET_TAP = 101
    const val CV_CAL_SET_DEBUG = 102

    const val EDEV200A6_864 = 0
    const val EDEV200A4_1728 = 1
    const val EDEV300A6_1248 = 2
    const val EDEV300A4_2592 = 3

    const val CV_SCANNER_NOT_CONNECTED = 0
    const val CV_SCANNER_ERROR_CALIB = 1
    const val CV_PIPE_BROKEN = 9
    const val CV_SCAN_ABORTED = 13
    const val CV_DEBUG = 6

    /**
     * Bits 0 to 5 are single flags, SS_PAPER covers bits 8 to 15 and SS_POLL covers bits 16 to 23,
     * so one status word holds all three without overlap. For example, (status and SS_PAPER) shr 8
     * yields the paper byte.
     */
    const val SS_LOADED = 1 shl 0
    const val SS_THREAD = 1 shl 1
    const val SS_BUSY = 1 shl 2
    const val SS_STOPPED = 1 shl 3
    const val SS_SCANNING = 1 shl 4
    const val SS_CALLBACK = 1 shl 5
    const val SS_PAPER = 0xFF00
    const val SS_POLL = 0xFF0000

    /**
     * These ids match the second header byte of each table. The sizes include the header, so
     * GAMMA_DATA_SIZE of 44 is the 6-byte header plus 19 two-byte values.
     */
    const val DATA_LOAD_COEFF = 1
    const val DATA_LOAD_GAMMA = 2
    const val DATA_LOAD_MOTOR = 3
    const val COEFF_DATA_SIZE = 506
    const val GAMMA_DATA_SIZE = 44
    const val MOTOR_DATA_SIZE = 202
}
