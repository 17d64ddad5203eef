/*
 * An encoded image with its pixel size. dataUrl wraps it as a data URL.
 */
package com.cyleto.capacitor.scanprint

data class RenderResult(
  val base64: String,
  val width: Int,
  val height: Int,
  val mimeType: String = "image/jpeg",
) {
  val dataUrl: String get() = "data:$mimeType;base64,$base64"
}
