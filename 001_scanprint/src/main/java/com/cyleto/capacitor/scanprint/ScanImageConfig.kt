/*
 * Describes one scanline layout and derives its byte length.
 */
package com.cyleto.capacitor.scanprint

data class ScanImageConfig(
  val widthPx: Int = 864,
  val colourPlanes: Int = 3,
  val bitsPerPlane: Int = 8,
  val mono: Boolean = true,
) {
  val bytesPerPixel: Int get() = (colourPlanes * bitsPerPlane + 7) / 8

  val lineStrideBytes: Int
    get() {
      val raw = when {
        bitsPerPlane == 1 && colourPlanes == 1 -> (widthPx + 7) / 8
        bitsPerPlane == 4 -> (widthPx + 1) / 2
        else -> widthPx * colourPlanes
      }
      // Rounds up to a multiple of 4. A 1-bit width of 865 gives 109 bytes, then 112.
      return ((raw + 3) shr 2) shl 2
    }
}
