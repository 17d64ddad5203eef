package com.cyleto.capacitor.scanprint

import android.graphics.Bitmap
import android.graphics.Color
import android.util.Base64
import java.io.ByteArrayOutputStream
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Renders a raw slip raster from the scanner into a crisp bitonal image
 * (pure black / pure white, ink separated by Otsu global thresholding).
 *
 * The raw raster is decoded to grey (1 bpp packed, 8 bpp mono, or 3-plane
 * 8 bpp colour with an optional tap layout), deskewed, cropped to the paper
 * and scaled by nearest neighbour to [OUTPUT_WIDTH] pixels wide.
 */
object ImageUtils {

    const val OUTPUT_WIDTH = 1728

    // Auto-rotation: detect the slip's skew via projection-profile and rotate
    // to horizontal before anything else. Threshold below which we don't bother.
    private const val MIN_SKEW_DEG = 1.0

    /** Default decode config for slips read from the wire: 864 px, three 8-bit planes. */
    val WIRE_DECODE_CONFIG: ScanImageConfig = ScanImageConfig(864, 3, 8)

    /** Colour tap layout: plane [order] per strip and whether each strip is mirrored. */
    data class TapLayout(
        val order: IntArray,
        val flip: BooleanArray,
        val label: String,
    )

    val TAP_LAYOUTS: List<TapLayout> = listOf(
        TapLayout(intArrayOf(0, 1, 2), booleanArrayOf(false, false, false), "012"),
        TapLayout(intArrayOf(2, 1, 0), booleanArrayOf(false, false, false), "210"),
        TapLayout(intArrayOf(0, 1, 2), booleanArrayOf(true, true, true), "012-RRR"),
        TapLayout(intArrayOf(2, 1, 0), booleanArrayOf(true, true, true), "210-RRR"),
        TapLayout(intArrayOf(0, 1, 2), booleanArrayOf(false, true, false), "012-NRN"),
        TapLayout(intArrayOf(2, 1, 0), booleanArrayOf(false, true, false), "210-NRN"),
        TapLayout(intArrayOf(0, 1, 2), booleanArrayOf(true, false, true), "012-RNR"),
        TapLayout(intArrayOf(2, 1, 0), booleanArrayOf(true, false, true), "210-RNR"),
    )

    const val LEGACY_GREEN_TAP = 99

    // Otsu (default) vs plain fixed cut.
    private const val USE_OTSU = true
    private const val BW_THRESHOLD = 173
    private const val JPEG_QUALITY = 92

    // Sample stride when estimating the Otsu threshold over the whole slip.
    // 4 = ~1/16 of pixels — plenty for a stable global threshold, and fast.
    private const val OTSU_SUBSAMPLE_STEP = 4
    // Vertical scale factor applied when mapping output rows to source rows.
    private const val VERTICAL_SCALE = 1.0

    // Paper-edge snap search depths (see [detectPaperBox]).
    private const val EDGE_SEARCH_FRAC = 0.10
    private const val EDGE_SEARCH_EXPAND_FRAC = 0.25
    private const val PAPER_MAJORITY_FRAC = 0.50
    // A "white" line is one where this fraction of sampled pixels clears the
    // adaptive near-white threshold (95th pct × 0.78) — i.e. the paper, not
    // ink/grain.
    private const val NEAR_WHITE_RATIO = 0.78
    // Consecutive white lines required to confirm an edge.
    private const val EDGE_CONFIRM_LINES = 2

    /**
     * Contrast-stretched grey render of the cropped slip at [OUTPUT_WIDTH],
     * with the threshold that separates ink from paper. [grey] is row-major
     * top-down.
     */
    data class BitonalResult(
        val grey: IntArray,
        val width: Int,
        val height: Int,
        val threshold: Int,
        val inkFractionCached: Double = -1.0,
    ) {
        val inkFraction: Double
            get() = if (inkFractionCached >= 0.0) inkFractionCached
                else if (grey.isEmpty()) 0.0 else grey.count { it < threshold }.toDouble() / grey.size
    }

    /** Decode config for a device head code: three 8-bit planes at the head's width. */
    fun decodeConfigForDevice(devCode: Int): ScanImageConfig {
        val w = widthForDevice(devCode)
        // Colour across all heads.
        return ScanImageConfig(w, 3, 8)
    }

    fun decodeConfigForStride(stride: Int): ScanImageConfig = when (stride) {
        1728 -> ScanImageConfig(1728, 1, 8)
        // 2592 bytes per line is read as three 8-bit planes of 864 px.
        2592 -> ScanImageConfig(864, 3, 8)
        3888 -> ScanImageConfig(1296, 3, 8)
        5184 -> ScanImageConfig(1728, 3, 8)
        else -> {
            // Any other stride divisible by 3 is treated as colour. For example, 4320 becomes 1440
            // px with three planes.
            if (stride > 0 && stride % 3 == 0) {
                ScanImageConfig(stride / 3, 3, 8)
            } else {
                // Anything else, including zero or negative strides, becomes 8 bpp mono at least 1
                // px wide.
                ScanImageConfig(stride.coerceAtLeast(1), 1, 8)
            }
        }
    }

    fun tapLabel(tapMode: Int): String =
        if (tapMode in TAP_LAYOUTS.indices) TAP_LAYOUTS[tapMode].label else "legacy-green"

    /**
     * Decodes, deskews and crops the slip, returning its grey render together
     * with the ink threshold.
     */
    fun renderBitonalSlip(
        raw: ByteArray,
        config: ScanImageConfig,
        height: Int,
        tapMode: Int = 0,
    ): BitonalResult {
        val (grey, w, h) = decodeGrey(raw, config, height, tapMode)
        // An empty decode still carries the fixed threshold, so callers get a usable value
        // alongside the zero size.
        if (h <= 0 || w <= 0) return BitonalResult(IntArray(0), 0, 0, BW_THRESHOLD)
        val coarseBox = detectPaperBand(grey, w, h)
        val skewDeg = detectSkewDeg(grey, w, coarseBox)
        // The sweep only yields whole degrees, so in practice this skips rotation only when the
        // best angle is 0.
        val rotated = kotlin.math.abs(skewDeg) >= MIN_SKEW_DEG
        val work = if (rotated) rotateGrey(grey, w, h, skewDeg) else grey
        // Rotation moves the paper edges and fills the corners with white, so the box is detected
        // again on the rotated image.
        val box = if (rotated) detectPaperBand(work, w, h) else coarseBox
        return bitonalGrid(work, w, box)
    }

    // Decode the raw slip to a row-major top-down grey buffer at its native
    // resolution, flipping the bottom-up, right-to-left source rows.
    // Returns (grey, width, height).
    private fun decodeGrey(
        raw: ByteArray,
        config: ScanImageConfig,
        height: Int,
        tapMode: Int,
    ): Triple<ByteArray, Int, Int> {
        val w = config.widthPx
        val stride = config.lineStrideBytes
        if (height <= 0 || w <= 0) return Triple(ByteArray(0), 0, 0)
        val planes = config.colourPlanes
        val oneBit = config.bitsPerPlane == 1 && planes == 1
        val tap = if (planes == 3 && tapMode in TAP_LAYOUTS.indices) TAP_LAYOUTS[tapMode] else null
        val outW = if (tap != null) w * 3 else w
        val grey = ByteArray(outW * height)
        if (oneBit) {
            // Precompute per-x byte index + shift once so the hot loop is just
            // shift-and-mask.
            val colByte = IntArray(outW)
            val colShift = IntArray(outW)
            for (x in 0 until outW) {
                // Columns are also reversed, and bits are MSB-first: with outW 1728, x = 0 maps to
                // mx 1727, byte 215, shift 0 (that byte's lowest bit).
                val mx = outW - 1 - x
                colByte[x] = mx ushr 3
                colShift[x] = 7 - (mx and 7)
            }
            for (y in 0 until height) {
                // Source rows are stored bottom-up, so output row 0 reads the last stored line;
                // with height 3 and stride 108, row 0 starts at byte 216.
                val srcOff = (height - 1 - y) * stride  // bottom-up source
                val dstOff = y * outW
                for (x in 0 until outW) {
                    val bi = srcOff + colByte[x]
                    val bit = if (bi < raw.size) (raw[bi].toInt() ushr colShift[x]) and 1 else 0
                    // A set bit is ink and becomes 0; bytes past the end of raw read as 0 and so
                    // render as white paper.
                    grey[dstOff + x] = (if (bit == 1) 0 else 255).toByte()
                }
            }
        } else {
            // colOff[x] = source byte for screen column x (bpp=8). Tap strip s
            // (w px) uses wire sub-channel order[s]; flipped strips mirror
            // along x. Without a tap layout, colour reads the middle plane.
            val colOff = IntArray(outW) { x ->
                val mx = outW - 1 - x
                if (tap != null) {
                    // With a tap layout the row is three strips of w pixels each. With w 864 and
                    // mx 1000, this gives strip 1 and px 136, or wx 727 if that strip is flipped,
                    // so the source byte is 727 * 3 + order[1].
                    val strip = mx / w
                    val px = mx % w
                    val wx = if (tap.flip[strip]) w - 1 - px else px
                    wx * 3 + tap.order[strip]
                } else {
                    // Colour without a valid tap layout (including LEGACY_GREEN_TAP, which is
                    // outside TAP_LAYOUTS.indices) reads only byte 1 of each 3-byte pixel at width
                    // w.
                    if (planes == 3) mx * 3 + 1 else mx
                }
            }
            for (y in 0 until height) {
                val srcOff = (height - 1 - y) * stride  // bottom-up source
                val dstOff = y * outW
                for (x in 0 until outW) {
                    val si = srcOff + colOff[x]
                    // Reads past the end of raw become 0xFF, so a short buffer pads with white
                    // rather than ink.
                    grey[dstOff + x] = if (si < raw.size) (raw[si].toInt() and 0xFF).toByte() else 0xFF.toByte()
                }
            }
        }
        return Triple(grey, outW, height)
    }

    fun renderMonoSlip(
        raw: ByteArray,
        config: ScanImageConfig,
        height: Int,
        tapMode: Int = 0,
    ): RenderResult {
        val (grey, w, h) = decodeGrey(raw, config, height, tapMode)
        if (h <= 0 || w <= 0) return RenderResult("", 0, 0)
        val coarseBox = detectPaperBand(grey, w, h)
        val skewDeg = detectSkewDeg(grey, w, coarseBox)
        if (kotlin.math.abs(skewDeg) >= MIN_SKEW_DEG) {
            val rotated = rotateGrey(grey, w, h, skewDeg)
            val box = detectPaperBand(rotated, w, h)
            return scaleAndEncodeJpeg(rotated, w, box)
        }
        return scaleAndEncodeJpeg(grey, w, coarseBox)
    }

    // --- Auto-rotation ---------------------------------------------------
    // Estimate the slip's skew angle by maximising the horizontal projection
    // profile sharpness over a 1° sweep from -7° to +7°.

    private fun detectSkewDeg(grey: ByteArray, w: Int, box: Box): Double {
        val bw = box.x1 - box.x0 + 1
        val bh = box.y1 - box.y0 + 1
        // Sub-sample the band so the rotation search stays fast on wide
        // slips. We don't need every pixel to detect a 1° tilt.
        val target = 280
        // Example: a 1728 px wide band gives step 6, a 288 px wide sample grid, and bh / 6 rows.
        val step = (bw / target).coerceAtLeast(1)
        val sw = bw / step
        val sh = bh / step
        // Below 16 samples on either axis the projection is too coarse to score, so no rotation is
        // applied. This also keeps h - 1 at 15 or more in projectionSharpness, so its divisions
        // never hit zero.
        if (sw < 16 || sh < 16) return 0.0
        val small = ByteArray(sw * sh)
        var minG = 255
        var maxG = 0
        for (yy in 0 until sh) {
            val srcY = box.y0 + yy * step
            val base = srcY * w
            for (xx in 0 until sw) {
                val g = grey[base + box.x0 + xx * step].toInt() and 0xFF
                small[yy * sw + xx] = g.toByte()
                if (g < minG) minG = g
                if (g > maxG) maxG = g
            }
        }
        // Ink threshold halfway between min and max — binarise for projection.
        val inkThr = minG + (maxG - minG) * 0.5
        var bestAngle = 0.0
        var bestScore = -1.0
        var a = -7.0
        // This sweeps 15 whole-degree angles. The 0.0001 slack keeps +7 in the sweep despite
        // floating-point accumulation in a.
        while (a <= 7.0001) {
            val sharp = projectionSharpness(small, sw, sh, inkThr, a)
            // Strict > keeps the first (most negative) angle on ties. bestScore starts at -1 so
            // the first angle always wins over a variance of 0 or more.
            if (sharp > bestScore) { bestScore = sharp; bestAngle = a }
            a += 1.0
        }
        return bestAngle
    }

    // Score-by-sharpness: count ink per output row after rotating each
    // pixel by angleDeg, and return the variance of the row-to-row
    // differences of that projection.
    private fun projectionSharpness(
        small: ByteArray, w: Int, h: Int, inkThr: Double, angleDeg: Double,
    ): Double {
        val rad = angleDeg * PI / 180.0
        val cosA = cos(rad)
        val sinA = sin(rad)
        val cx = w / 2.0
        val cy = h / 2.0
        val proj = IntArray(h)
        for (y in 0 until h) {
            val dy = y - cy
            for (x in 0 until w) {
                val dx = x - cx
                // This uses the same mapping as rotateGrey, so the angle that scores best here is
                // the one rotateGrey applies.
                val xr = (cx + dx * cosA + dy * sinA).roundToInt()
                val yr = (cy - dx * sinA + dy * cosA).roundToInt()
                if (xr in 0 until w && yr in 0 until h) {
                    if ((small[yr * w + xr].toInt() and 0xFF) < inkThr) proj[y]++
                }
            }
        }
        // Variance of the difference signal — cheap proxy for "row strokes
        // aligned into bands" (= horizontal text rows).
        var mean = 0.0
        for (i in 1 until h) mean += (proj[i] - proj[i - 1]).toDouble()
        mean /= (h - 1).toDouble()
        var varSum = 0.0
        for (i in 1 until h) {
            val d = (proj[i] - proj[i - 1]) - mean
            varSum += d * d
        }
        return varSum / (h - 1).toDouble()
    }

    // Rotate a row-major grey image by angleDeg using nearest-neighbour
    // sampling. Out-of-bounds are filled with white.
    private fun rotateGrey(src: ByteArray, w: Int, h: Int, angleDeg: Double): ByteArray {
        // Pixels whose source falls outside the image keep this white fill, so rotated corners
        // read as paper and not ink.
        val out = ByteArray(w * h) { 0xFF.toByte() }
        val rad = angleDeg * PI / 180.0
        val cosA = cos(rad)
        val sinA = sin(rad)
        val cx = w / 2.0
        val cy = h / 2.0
        for (y in 0 until h) {
            val dy = y - cy
            val rowOut = y * w
            for (x in 0 until w) {
                val dx = x - cx
                val xs = (cx + dx * cosA + dy * sinA).roundToInt()
                val ys = (cy - dx * sinA + dy * cosA).roundToInt()
                if (xs in 0 until w && ys in 0 until h) {
                    out[rowOut + x] = src[ys * w + xs]
                }
            }
        }
        return out
    }

    /** Exposed for unit tests: the detected paper box as (x0, y0, x1, y1). */
    internal fun detectPaperBoxForTest(grey: ByteArray, w: Int, h: Int): IntArray {
        val box = detectPaperBox(grey, w, h)
        return intArrayOf(box.x0, box.y0, box.x1, box.y1)
    }

    /** Exposed for unit tests. */
    internal fun decodeGreyForTest(
        raw: ByteArray,
        config: ScanImageConfig,
        height: Int,
        tapMode: Int = 0,
    ): Triple<ByteArray, Int, Int> = decodeGrey(raw, config, height, tapMode)

    private fun detectPaperBand(grey: ByteArray, w: Int, h: Int): Box = detectPaperBox(grey, w, h)

    // --- paper detection -------------------------------------------------

    // Slip-region detection based on paper near-whiteness:
    //   1. Find the top and bottom rows that start a confirmed run of
    //      near-white lines, retrying with a deeper search window if needed.
    //   2. Within that row band, find the left and right columns the same way.
    //   3. Pad the result. If the rows fail, fall back to the bright-run
    //      detector; if only the columns fail, take its horizontal extent.
    // The result is an inclusive (x0, y0, x1, y1) box in source pixels.
    private fun detectPaperBox(grey: ByteArray, w: Int, h: Int): Box {
        // Degenerate sizes return a box clamped to at least (0, 0, 0, 0), not a negative extent.
        if (h <= 0 || w <= 0) return Box(0, 0, (w - 1).coerceAtLeast(0), (h - 1).coerceAtLeast(0))

        // Adaptive near-white threshold using only the top and bottom edge
        // rows. High percentile + safety factor keeps the threshold below the
        // slip's lightest pixel but well above mid-tone ink / backdrop.
        val whiteThr = estimateWhiteThreshold(grey, w, h)

        // 1. Paper-edge crop. Requires EDGE_CONFIRM_LINES consecutive
        //    near-paper lines to ignore specks.
        var detTop = findRowEdge(grey, w, h, fromTop = true, searchFrac = EDGE_SEARCH_FRAC, whiteThr)
        var detBot = findRowEdge(grey, w, h, fromTop = false, searchFrac = EDGE_SEARCH_FRAC, whiteThr)
        // detTop > detBot means the top and bottom scans crossed, which is not a usable band.
        if (detTop == null || detBot == null || detTop > detBot) {
            // The deeper retry keeps any edge the first pass did find when the deeper pass finds
            // none.
            detTop = findRowEdge(grey, w, h, fromTop = true, searchFrac = EDGE_SEARCH_EXPAND_FRAC, whiteThr) ?: detTop
            detBot = findRowEdge(grey, w, h, fromTop = false, searchFrac = EDGE_SEARCH_EXPAND_FRAC, whiteThr) ?: detBot
        }
        if (detTop == null || detBot == null || detTop > detBot) {
            return detectPaperBandBrightRun(grey, w, h)
        }
        val y0 = detTop
        val y1 = detBot

        var detLeft = findColEdge(grey, w, y0, y1, fromLeft = true, searchFrac = EDGE_SEARCH_FRAC, whiteThr)
        var detRight = findColEdge(grey, w, y0, y1, fromLeft = false, searchFrac = EDGE_SEARCH_FRAC, whiteThr)
        if (detLeft == null || detRight == null || detLeft > detRight) {
            detLeft = findColEdge(grey, w, y0, y1, fromLeft = true, searchFrac = EDGE_SEARCH_EXPAND_FRAC, whiteThr) ?: detLeft
            detRight = findColEdge(grey, w, y0, y1, fromLeft = false, searchFrac = EDGE_SEARCH_EXPAND_FRAC, whiteThr) ?: detRight
        }
        if (detLeft == null || detRight == null || detLeft > detRight) {
            // Fall back to the brightness-run detector on the horizontal axis
            // only — we trust the per-row vertical band found above.
            val band2 = detectPaperBandBrightRun(grey, w, h)
            // Only the columns come from the bright-run detector, already padded. The rows keep
            // the unpadded edge band.
            return Box(band2.x0, y0, band2.x1, y1)
        }
        val x0 = detLeft
        val x1 = detRight

        // Conservative pad: ~1/40 of the box size, clamped to [2, 20].
        val padX = (((x1 - x0) / 40).coerceIn(2, 20))
        val padY = (((y1 - y0) / 40).coerceIn(2, 20))
        return Box(
            (x0 - padX).coerceAtLeast(0), (y0 - padY).coerceAtLeast(0),
            (x1 + padX).coerceAtMost(w - 1), (y1 + padY).coerceAtMost(h - 1),
        )
    }

    /** Adaptive near-white threshold sampled from the outer top and bottom bands. */
    private fun estimateWhiteThreshold(grey: ByteArray, w: Int, h: Int): Int {
        val band = (h * EDGE_SEARCH_FRAC).toInt().coerceAtLeast(1)
        val hist = IntArray(256)
        var n = 0
        // Sample every 2nd row and column of rows [yStart, yEnd).
        fun sampleZone(yStart: Int, yEnd: Int) {
            var y = yStart
            while (y < yEnd) {
                val base = y * w
                var x = 0
                while (x < w) {
                    hist[grey[base + x].toInt() and 0xFF]++; n++; x += 2
                }
                y += 2
            }
        }
        sampleZone(0, band.coerceAtMost(h))
        sampleZone((h - band).coerceAtLeast(0), h)
        val p95 = if (n > 0) percentile(hist, n, 0.95) else 255
        // Example: a 95th percentile of 240 gives 187. The clamp to 120–250 keeps a dark or blank
        // margin from producing an extreme cutoff.
        return (p95 * NEAR_WHITE_RATIO).toInt().coerceIn(120, 250)
    }

    /**
     * Does the line [lineIndex] (a row if [isRow], else a column), sampled
     * every 2nd pixel over [spanStart..spanEnd], look mostly like paper?
     *
     * Counts the fraction of samples ≥ [threshold] (the paper's own
     * near-white), so a few ink specks on a text row don't decide the line.
     */
    private fun isMajorityWhiteLine(
        grey: ByteArray, w: Int, lineIndex: Int, isRow: Boolean, spanStart: Int, spanEnd: Int, threshold: Int,
    ): Boolean {
        var bright = 0
        var total = 0
        if (isRow) {
            val base = lineIndex * w
            var x = spanStart
            while (x <= spanEnd) {
                if ((grey[base + x].toInt() and 0xFF) >= threshold) bright++
                total++; x += 2
            }
        } else {
            var y = spanStart
            while (y <= spanEnd) {
                if ((grey[y * w + lineIndex].toInt() and 0xFF) >= threshold) bright++
                total++; y += 2
            }
        }
        // At least PAPER_MAJORITY_FRAC of every-second-pixel samples must reach the threshold. An
        // empty span counts as not paper.
        return total > 0 && bright.toDouble() / total >= PAPER_MAJORITY_FRAC
    }

    /** Returns the first row index that begins a [EDGE_CONFIRM_LINES]-deep
     *  streak of continuously-paper rows from the top (or from the bottom).
     *  Search window is the outer [searchFrac] * h rows of the image. */
    private fun findRowEdge(
        grey: ByteArray, w: Int, h: Int, fromTop: Boolean, searchFrac: Double, whiteThr: Int,
    ): Int? {
        // The window is at least 2 lines so EDGE_CONFIRM_LINES can be met even on very short
        // images.
        val limit = (h * searchFrac).toInt().coerceAtLeast(2)
        val start = if (fromTop) 0 else (h - 1)
        val end = if (fromTop) limit.coerceAtMost(h) else (h - limit).coerceAtLeast(0)
        val step = if (fromTop) 1 else -1
        var streak = 0
        var streakStart = -1
        var y = start
        while (if (fromTop) y < end else y >= end) {
            if (isMajorityWhiteLine(grey, w, y, true, 0, w - 1, whiteThr)) {
                if (streak == 0) streakStart = y
                streak++
                if (streak >= EDGE_CONFIRM_LINES) return streakStart
            } else {
                streak = 0
                streakStart = -1
            }
            y += step
        }
        return null
    }

    /** Column-side equivalent of [findRowEdge], sampling rows [y0..y1]. */
    private fun findColEdge(
        grey: ByteArray, w: Int, y0: Int, y1: Int, fromLeft: Boolean, searchFrac: Double, whiteThr: Int,
    ): Int? {
        val limit = (w * searchFrac).toInt().coerceAtLeast(2)
        val start = if (fromLeft) 0 else (w - 1)
        val end = if (fromLeft) limit.coerceAtMost(w) else (w - limit).coerceAtLeast(0)
        val step = if (fromLeft) 1 else -1
        var streak = 0
        var streakStart = -1
        var x = start
        while (if (fromLeft) x < end else x >= end) {
            if (isMajorityWhiteLine(grey, w, x, false, y0, y1, whiteThr)) {
                if (streak == 0) streakStart = x
                streak++
                if (streak >= EDGE_CONFIRM_LINES) return streakStart
            } else {
                streak = 0
                streakStart = -1
            }
            x += step
        }
        return null
    }

    private data class Box(val x0: Int, val y0: Int, val x1: Int, val y1: Int)

    private fun detectPaperBandBrightRun(grey: ByteArray, w: Int, h: Int): Box {
        if (h <= 0 || w <= 0) return Box(0, 0, (w - 1).coerceAtLeast(0), (h - 1).coerceAtLeast(0))
        // 1. Row means → vertical paper band.
        val rowMean = DoubleArray(h)
        /**
         * This equals the number of samples taken at even x. For example, w = 5 samples x = 0, 2,
         * 4, which is 3.
         */
        val rowStride = (w + 1) / 2
        for (y in 0 until h) {
            val base = y * w
            var s = 0L
            var x = 0
            while (x < w) { s += (grey[base + x].toInt() and 0xFF); x += 2 }
            rowMean[y] = s.toDouble() / rowStride
        }
        val rowWin = (h / 100).coerceIn(2, 15)
        /**
         * If no bright run is found, the whole image is treated as paper.
         */
        val rowRun = brightRun(rowMean, rowWin) ?: return Box(0, 0, w - 1, h - 1)
        val bandY0 = rowRun.first
        val bandY1 = rowRun.second
        // 2. Column means INSIDE the band → horizontal paper band.
        val xMean = DoubleArray(w)
        /**
         * This is the count of every-second rows from bandY0 to bandY1 inclusive, matching the
         * loop below.
         */
        val bandRows = ((bandY1 - bandY0) / 2 + 1).coerceAtLeast(1)
        for (x in 0 until w) {
            var s = 0L
            var y = bandY0
            while (y <= bandY1) { s += (grey[y * w + x].toInt() and 0xFF); y += 2 }
            xMean[x] = s.toDouble() / bandRows
        }
        val colWin = (w / 100).coerceIn(2, 15)
        val colRun = brightRun(xMean, colWin) ?: Pair(0, w - 1)
        val bandX0 = colRun.first
        val bandX1 = colRun.second
        val padX = (((bandX1 - bandX0) / 40).coerceIn(2, 20))
        val padY = (((bandY1 - bandY0) / 40).coerceIn(2, 20))
        return Box((bandX0 - padX).coerceAtLeast(0), (bandY0 - padY).coerceAtLeast(0),
            (bandX1 + padX).coerceAtMost(w - 1), (bandY1 + padY).coerceAtMost(h - 1))
    }

    /** Longest contiguous run where the smoothed profile clears 40% of its range. */
    private fun brightRun(profile: DoubleArray, win: Int): Pair<Int, Int>? {
        val n = profile.size
        if (n == 0) return null
        val sm = DoubleArray(n)
        for (i in 0 until n) {
            var s = 0.0; var c = 0
            // Near the ends the window is truncated and averaged over the in-range samples only,
            // so the edges are not pulled toward zero.
            for (k in -win..win) { val j = i + k; if (j in 0 until n) { s += profile[j]; c++ } }
            sm[i] = s / c
        }
        var lo = Double.MAX_VALUE; var hi = -1.0
        for (v in sm) { if (v < lo) lo = v; if (v > hi) hi = v }
        // On a flat profile lo equals hi and every sample passes, so the run covers the whole
        // range. Ties between runs keep the earliest.
        val thr = lo + (hi - lo) * 0.40
        var bestStart = 0; var bestLen = 0
        var curStart = -1
        for (i in 0 until n) {
            if (sm[i] >= thr) {
                if (curStart < 0) curStart = i
                val len = i - curStart + 1
                if (len > bestLen) { bestLen = len; bestStart = curStart }
            } else curStart = -1
        }
        if (bestLen <= 0) return null
        return Pair(bestStart, bestStart + bestLen - 1)
    }

    // --- bitonal grid + crisp upscale -----------------------------------

    private fun bitonalGrid(grey: ByteArray, w: Int, box: Box): BitonalResult {
        val dims = outputDimensions(box) ?: return BitonalResult(IntArray(0), 0, 0, BW_THRESHOLD)
        val lut = contrastLut(grey, w, box)
        val threshold = estimateThreshold(grey, w, box, lut, dims)
        val out = IntArray(dims.outW * dims.outH)
        var dark = 0
        for (oy in 0 until dims.outH) {
            val sy = nearestSourceY(oy, dims)
            val srcRow = (box.y0 + sy) * w + box.x0
            val outRow = oy * dims.outW
            for (ox in 0 until dims.outW) {
                val sx = nearestSourceX(ox, dims)
                val bright = lut[grey[srcRow + sx].toInt() and 0xFF]
                out[outRow + ox] = bright
                if (bright < threshold) dark++
            }
        }
        // The ink fraction is cached here, so reading inkFraction later does not rescan the
        // output.
        val inkFraction = dark.toDouble() / out.size.coerceAtLeast(1)
        return BitonalResult(grey = out, width = dims.outW, height = dims.outH, threshold = threshold,
            inkFractionCached = inkFraction)
    }

    private fun scaleAndEncodeJpeg(grey: ByteArray, w: Int, box: Box): RenderResult {
        val dims = outputDimensions(box) ?: return RenderResult("", 0, 0)
        val lut = contrastLut(grey, w, box)
        val threshold = estimateThreshold(grey, w, box, lut, dims)
        val pixels = IntArray(dims.outW * dims.outH)
        for (oy in 0 until dims.outH) {
            val sy = nearestSourceY(oy, dims)
            val srcRow = (box.y0 + sy) * w + box.x0
            val outRow = oy * dims.outW
            for (ox in 0 until dims.outW) {
                val sx = nearestSourceX(ox, dims)
                val bright = lut[grey[srcRow + sx].toInt() and 0xFF]
                // RGB_565 has no alpha, so only the colour survives.
                pixels[outRow + ox] = if (bright < threshold) Color.BLACK else Color.WHITE
            }
        }
        return encodeRgb565Jpeg(pixels, dims.outW, dims.outH)
    }

    private data class OutputDims(val outW: Int, val outH: Int, val bw: Int, val bh: Int)

    private fun outputDimensions(box: Box): OutputDims? {
        val bw = box.x1 - box.x0 + 1
        val bh = box.y1 - box.y0 + 1
        if (bw <= 0 || bh <= 0) return null
        val outW = OUTPUT_WIDTH
        /**
         * Only the width is fixed. The height keeps the box's aspect: a box 864 wide by 2000 high
         * becomes 1728 × 4000.
         */
        val outH = (bh * VERTICAL_SCALE * outW / bw).toInt().coerceAtLeast(1)
        return OutputDims(outW, outH, bw, bh)
    }

    private fun nearestSourceX(ox: Int, dims: OutputDims): Int =
        (ox * dims.bw / dims.outW).coerceIn(0, dims.bw - 1)

    /**
     * Rows are scaled by bw / outW, the same factor as columns, so pixels stay square when
     * VERTICAL_SCALE is 1.0.
     */
    private fun nearestSourceY(oy: Int, dims: OutputDims): Int =
        ((oy / VERTICAL_SCALE) * dims.bw / dims.outW).toInt().coerceIn(0, dims.bh - 1)

    private fun estimateThreshold(
        grey: ByteArray,
        w: Int,
        box: Box,
        lut: IntArray,
        dims: OutputDims,
    ): Int {
        if (!USE_OTSU) return BW_THRESHOLD
        // Sampling every 4th output pixel in both axes takes about 1/16 of the pixels. For
        // example, 1728 × 4000 gives about 432,000 samples.
        val samples = ArrayList<Int>(dims.outW * dims.outH / (OTSU_SUBSAMPLE_STEP * OTSU_SUBSAMPLE_STEP) + 1)
        var oy = 0
        while (oy < dims.outH) {
            val sy = nearestSourceY(oy, dims)
            val srcRow = (box.y0 + sy) * w + box.x0
            var ox = 0
            while (ox < dims.outW) {
                val sx = nearestSourceX(ox, dims)
                // Samples are taken after the contrast LUT, so the threshold is on the same
                // stretched scale that callers compare against.
                samples.add(lut[grey[srcRow + sx].toInt() and 0xFF])
                ox += OTSU_SUBSAMPLE_STEP
            }
            oy += OTSU_SUBSAMPLE_STEP
        }
        // With fewer than 64 samples the histogram is too sparse for Otsu, so the fixed cut is
        // used.
        if (samples.size < 64) return BW_THRESHOLD
        return otsuThreshold(samples.toIntArray())
    }

    private fun encodeRgb565Jpeg(pixels: IntArray, width: Int, height: Int): RenderResult {
        if (width <= 0 || height <= 0) return RenderResult("", 0, 0)
        val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
        bmp.setPixels(pixels, 0, width, 0, 0, width, height)
        val stream = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, stream)
        // The bitmap is recycled only after compress has written into the stream, since it is not
        // used again.
        bmp.recycle()
        // NO_WRAP keeps the Base64 text on one line with no line breaks.
        val b64 = Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP)
        return RenderResult(b64, width, height, "image/jpeg")
    }

    private fun otsuThreshold(grey: IntArray): Int {
        if (grey.isEmpty()) return BW_THRESHOLD
        val hist = IntArray(256)
        for (g in grey) hist[g and 0xFF]++
        val total = grey.size
        var sum = 0.0
        for (i in 0 until 256) sum += i.toDouble() * hist[i]
        var sumB = 0.0
        var wB = 0
        var maxVar = -1.0
        var threshold = BW_THRESHOLD
        for (t in 0 until 256) {
            wB += hist[t]
            if (wB == 0) continue
            val wF = total - wB
            // If every sample falls in one bin, the loop breaks before any threshold is set and
            // BW_THRESHOLD is returned.
            if (wF == 0) break
            sumB += t.toDouble() * hist[t]
            val mB = sumB / wB
            val mF = (sum - sumB) / wF
            val between = wB.toDouble() * wF.toDouble() * (mB - mF) * (mB - mF)
            // Strict > keeps the lowest t when the between-class variance ties. The dark class holds
            // levels 0..t and callers count ink as below the threshold, so t + 1 is returned.
            if (between > maxVar) { maxVar = between; threshold = t + 1 }
        }
        return threshold
    }

    fun packBitonal1728(grey: IntArray, width: Int, height: Int, threshold: Int): ByteArray {
        // Rounds up, so a width that is not a multiple of 8 still gets its final partial byte.
        val rowBytes = (width + 7) / 8
        val out = ByteArray(rowBytes * height)
        for (y in 0 until height) {
            val src = y * width
            val dst = y * rowBytes
            for (x in 0 until width) {
                if (grey[src + x] < threshold) {
                    // Rows are MSB-first with a set bit for ink. Trailing pad bits in the last
                    // byte stay 0. Width 1728 gives 216 bytes per row.
                    out[dst + (x ushr 3)] = (out[dst + (x ushr 3)].toInt() or (0x80 ushr (x and 7))).toByte()
                }
            }
        }
        return out
    }

    private fun contrastLut(grey: ByteArray, w: Int, box: Box): IntArray {
        val hist = IntArray(256)
        var n = 0
        var y = box.y0
        while (y <= box.y1) {
            val base = y * w
            var x = box.x0
            while (x <= box.x1) { hist[grey[base + x].toInt() and 0xFF]++; n++; x += 2 }
            y += 2
        }
        // Percentiles come from every second pixel in both axes inside the box. The stretch
        // ignores the darkest and brightest 2%.
        val lo = percentile(hist, n, 0.02)
        val hi = percentile(hist, n, 0.98)
        // The minimum of 1 prevents division by zero when the box is a single grey level.
        val span = (hi - lo).coerceAtLeast(1)
        val lut = IntArray(256)
        // Example: lo 40 and hi 220 give span 180, so v = 130 maps to 127. Values below lo clamp
        // to 0 and values above hi clamp to 255.
        for (v in 0 until 256) lut[v] = (((v - lo).toDouble() / span) * 255.0).toInt().coerceIn(0, 255)
        return lut
    }

    private fun percentile(hist: IntArray, n: Int, p: Double): Int {
        if (n <= 0) return 0
        // The target truncates. With p 0.02 and fewer than 50 samples it becomes 0, and the result
        // is 0 whatever the histogram holds.
        val target = (n * p).toInt(); var cum = 0
        for (v in 0 until 256) { cum += hist[v]; if (cum >= target) return v }
        return 255
    }

    /** Pixel width per device head code. */
    fun widthForDevice(devCode: Int): Int = when (devCode) {
        ScannerConstants.EDEV200A6_864 -> 864
        ScannerConstants.EDEV200A4_1728 -> 1728
        ScannerConstants.EDEV300A6_1248 -> 1248
        ScannerConstants.EDEV300A4_2592 -> 2592
        4 -> 1408
        5 -> 3456
        6 -> 1344
        7 -> 1728
        8 -> 960
        9 -> 5184
        else -> 1728
    }
}
