/*
 * Estimates the row width in bytes of a raw image buffer. analyze scores a sorted set of candidate
 * strides with score, keeps the lowest, passes it to distinctRowPct, then packs the top five and a
 * summary into Result.
 */
package com.cyleto.capacitor.scanprint

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

object RawAnalysis {

    /**
     * bestStride is 0 and candidates is empty when the input is too small. Each candidate pairs a
     * stride with its score.
     */
    data class Result(
        val bestStride: Int,
        val candidates: List<Pair<Int, Double>>,
        val distinctRowPct: Int,
        val summary: String,
    )

    private const val STRIDE_MIN = 768
    private const val STRIDE_MAX = 5200
    private const val STRIDE_STEP = 8
    private const val SAMPLES_PER_STRIDE = 4096

    private val WIDTH_HINTS = intArrayOf(
        864, 1024, 1248, 1296, 1536, 1728, 2048, 2160, 2304, 2592, 2954, 3456, 5184,
    )

    fun analyze(bytes: ByteArray): Result {
        // 3072 bytes is four rows at STRIDE_MIN.
        if (bytes.size < 3072) {
            return Result(0, emptyList(), 0, "too small (${bytes.size} bytes)")
        }
        // Only bytes from 25% to 75% of the buffer are compared. For 10000 bytes, that is 2500
        // until 7500.
        val winStart = bytes.size / 4
        val winEnd = bytes.size * 3 / 4

        // Every 8th width from 768 to 5200 (555 values), plus in-range WIDTH_HINTS off that grid,
        // such as 2954. The set drops duplicates.
        val strides = sortedSetOf<Int>().apply {
            var w = STRIDE_MIN
            while (w <= STRIDE_MAX) {
                add(w)
                w += STRIDE_STEP
            }
            for (h in WIDTH_HINTS) if (h in STRIDE_MIN..STRIDE_MAX) add(h)
            for (h in WIDTH_HINTS) {
                if (h in STRIDE_MIN..STRIDE_MAX && bytes.size % h == 0) {
                    add(h)
                }
            }
        }

        // sortedBy is stable, so ties keep the smaller stride first.
        val scored = strides.map { it to score(bytes, it, winStart, winEnd) }.sortedBy { it.second }
        val best = scored.first().first
        val distinctPct = distinctRowPct(bytes, best)
        val top5 = scored.take(5)
        val summary = "${bytes.size} bytes, bestStride=$best " +
            "[${top5.joinToString(" ") { "${it.first}(${"%.1f".format(it.second)})" }}] " +
            "distinct@best=${distinctPct}%"

        return Result(best, top5, distinctPct, summary)
    }

    // Mean absolute difference between bytes one stride apart; lower means a likelier row width.
    private fun score(buf: ByteArray, stride: Int, winStart: Int, winEnd: Int): Double {
        // The cap keeps i + stride in bounds. For 10000 bytes and stride 864, last stays 7500 and
        // step is max(1, 5000 / 4096) = 1.
        val last = min(winEnd, buf.size - stride - 1)
        if (last <= winStart) return Double.MAX_VALUE
        val span = last - winStart
        val step = max(1, span / SAMPLES_PER_STRIDE)
        var sum = 0L
        var n = 0
        var i = winStart
        while (i < last) {
            val a = buf[i].toInt() and 0xff
            val b = buf[i + stride].toInt() and 0xff
            sum += abs(a - b); n++
            i += step
        }
        return if (n == 0) Double.MAX_VALUE else sum.toDouble() / n
    }

    private fun distinctRowPct(buf: ByteArray, stride: Int): Int {
        if (stride <= 0) return 0
        val rows = buf.size / stride
        if (rows < 2) return 0
        // At most about 2000 rows and about 256 bytes per row are hashed. Stride 864 gives offStep
        // 3.
        val sampleRows = min(rows, 2000)
        val rowStep = max(1, rows / sampleRows)
        val offStep = max(1, stride / 256)
        val hashes = HashSet<Long>(sampleRows * 2)
        var counted = 0
        var r = 0
        while (r < rows) {
            // FNV-1a over sampled bytes of the row
            var h = -0x340d631b7bdddcdb
            val base = r * stride
            var c = 0
            while (c < stride) {
                h = (h xor (buf[base + c].toLong() and 0xff)) * 0x100000001b3
                c += offStep
            }
            hashes.add(h); counted++
            r += rowStep
        }
        // counted is at least 1 because rows >= 2. Integer division truncates, so 1999 unique of
        // 2000 reports 99.
        return hashes.size * 100 / counted
    }
}
