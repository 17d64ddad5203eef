/*
 * Turns a JSON array of print sections into a StarXpand command string. build picks a text or
 * image render mode, then passes one PrinterBuilder through a per-section apply function, each
 * returning the builder to continue from. At the end it wraps that builder in a single document
 * with a fixed 72 mm printable area. Text sections either use the printer's own text commands or
 * are drawn line by line into bitmaps with Canvas. Malformed sections surface as
 * IllegalArgumentException or JSONException.
 */
package com.cyleto.capacitor.starxpand

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.Base64
import android.util.Log
import com.starmicronics.stario10.starxpandcommand.DocumentBuilder
import com.starmicronics.stario10.starxpandcommand.MagnificationParameter
import com.starmicronics.stario10.starxpandcommand.PrinterBuilder
import com.starmicronics.stario10.starxpandcommand.StarXpandCommandBuilder
import com.starmicronics.stario10.starxpandcommand.printer.Alignment
import com.starmicronics.stario10.starxpandcommand.printer.BarcodeParameter
import com.starmicronics.stario10.starxpandcommand.printer.BarcodeSymbology
import com.starmicronics.stario10.starxpandcommand.printer.CutType
import com.starmicronics.stario10.starxpandcommand.printer.ImageParameter
import com.starmicronics.stario10.starxpandcommand.printer.QRCodeLevel
import com.starmicronics.stario10.starxpandcommand.printer.QRCodeParameter
import com.starmicronics.stario10.starxpandcommand.printer.TextAlignment
import com.starmicronics.stario10.starxpandcommand.printer.TextParameter
import com.starmicronics.stario10.starxpandcommand.printer.TextWidthParameter
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.max

object StarPrintBuilder {
    private const val TAG = "StarPrintBuilder"
    /**
     * The printable area is fixed and does not depend on the printer model passed to build.
     */
    private const val DEFAULT_PRINTABLE_AREA_MM = 72.0
    /**
     * Default value for the columns argument given to TextParameter.setWidth in applyText.
     */
    private const val DEFAULT_TEXT_COLUMNS = 42
    private const val DOTS_PER_MM_203_DPI = 8
    /**
     * 576 dots is 72 mm at 8 dots per mm (203 dpi), the default bitmap width for text rendered as
     * an image.
     */
    private const val DEFAULT_IMAGE_TEXT_WIDTH = /* dots */ 576
    /**
     * Minimum height in pixels of each rendered text bitmap, whatever the font metrics give.
     */
    private const val DEFAULT_LINE_HEIGHT_PX = 42
    private const val DEFAULT_TEXT_SIZE_PX = 32f

    enum class RenderMode {
        Text,
        Image,
    }

    /**
     * An explicit "text" or "image" in any case wins, and otherwise graphicsOnly decides: (null,
     * true) gives "image", while ("TEXT", true) gives "text".
     */
    fun resolveRenderMode(requestedRenderMode: String?, graphicsOnly: Boolean): String {
        return when (requestedRenderMode?.lowercase()) {
            "text" -> "text"
            "image" -> "image"
            else -> if (graphicsOnly) "image" else "text"
        }
    }

    fun build(
        sections: JSONArray?,
        requestedRenderMode: String?,
        graphicsOnly: Boolean,
        printerModel: String?,
        printerIdentifier: String?,
    ): String {
        // A null or empty array is rejected before any logging or command building.
        if (sections == null || sections.length() == 0) {
            throw IllegalArgumentException("sections is required")
        }

        val renderMode = when (resolveRenderMode(requestedRenderMode, graphicsOnly)) {
            "image" -> RenderMode.Image
            else -> RenderMode.Text
        }

        Log.d(
            TAG,
            "build sections=${sections.length()} printableAreaMm=$DEFAULT_PRINTABLE_AREA_MM " +
                "requestedRenderMode=$requestedRenderMode resolvedRenderMode=$renderMode " +
                "graphicsOnly=$graphicsOnly model=$printerModel identifier=$printerIdentifier",
        )

        var printerBuilder = PrinterBuilder()
        for (index in 0 until sections.length()) {
            val section = sections.getJSONObject(index)
            val type = section.getString("type") ?: throw IllegalArgumentException("sections[$index].type is required")
            // The render mode only changes how "text" sections are emitted, and an unknown type
            // aborts the whole build.
            val sectionBuilder: PrinterBuilder = when (type) {
                "text" -> when (renderMode) {
                    RenderMode.Image -> applyTextAsImage(printerBuilder, section)
                    RenderMode.Text -> applyText(printerBuilder, section)
                }
                "image" -> applyImage(printerBuilder, section)
                "qr" -> applyQr(printerBuilder, section)
                "barcode" -> applyBarcode(printerBuilder, section)
                "cut" -> applyCut(printerBuilder, section)
                "feed" -> applyFeed(printerBuilder, section)
                else -> throw IllegalArgumentException("Unsupported section type: $type")
            }
            // Each section continues from the builder the previous one returned, so commands
            // accumulate in array order.
            printerBuilder = sectionBuilder
        }

        val commandBuilder = StarXpandCommandBuilder()
        commandBuilder.addDocument(
            DocumentBuilder()
                .settingPrintableArea(DEFAULT_PRINTABLE_AREA_MM)
                .addPrinter(printerBuilder),
        )
        // getCommands serializes everything added above into the string returned to the caller.
        return commandBuilder.getCommands()
    }

    private fun applyText(builder: PrinterBuilder, section: JSONObject): PrinterBuilder {
        val value = section.getString("value")
        // Magnification is clamped to 1..6, so 9 becomes 6 and 0 becomes 1.
        val width = section.optInt("width", 1).coerceIn(1, 6)
        val height = section.optInt("height", 1).coerceIn(1, 6)
        // Columns are clamped to 1..96 and set the text width passed to every printed line.
        val columns = section.optInt("columns", DEFAULT_TEXT_COLUMNS).coerceIn(1, 96)
        val alignment = section.optString("alignment", "left")
        val bold = section.optBoolean("bold", false)
        val invert = section.optBoolean("invert", false)
        val underline = section.optBoolean("underline", false)
        // CRLF and lone CR both become LF before splitting, so "a\r\nb\rc" yields three lines.
        val normalizedValue = value.replace("\r\n", "\n").replace('\r', '\n')

        Log.d(
            TAG,
            "applyText len=${value.length} columns=$columns align=$alignment " +
                "width=$width height=$height bold=$bold invert=$invert underline=$underline",
        )

        // The same alignment feeds both the printer-level style and the per-text width alignment,
        // and any unrecognised value falls back to left.
        val stylizedBuilder = when (alignment) {
            "center" -> builder.styleAlignment(Alignment.Center)
            "right" -> builder.styleAlignment(Alignment.Right)
            else -> builder.styleAlignment(Alignment.Left)
        }
        val textAlignment = when (alignment) {
            "center" -> TextAlignment.Center
            "right" -> TextAlignment.Right
            else -> TextAlignment.Left
        }
        val textParameter = TextParameter().setWidth(
            columns,
            TextWidthParameter().setAlignment(textAlignment),
        )

        var styledBuilder: PrinterBuilder = stylizedBuilder
            .styleBold(bold)
            .styleInvert(invert)
            .styleUnderLine(underline)
            .styleMagnification(MagnificationParameter(width, height))
        val lines = normalizedValue.split("\n")
        for ((index, line) in lines.withIndex()) {
            // Empty lines print nothing, but they still get a feed below, so blank lines keep
            // their vertical space.
            if (line.isNotEmpty()) {
                styledBuilder = styledBuilder.actionPrintText(line, textParameter)
            }
            // A feed follows every line except the last, unless the text ends with a newline.
            // "a\nb" gives text a, feed, text b. "a\n" splits into ["a", ""] and gives text a plus
            // two feeds.
            if (index < lines.lastIndex || normalizedValue.endsWith("\n")) {
                styledBuilder = styledBuilder.actionFeedLine(1)
            }
        }
        return styledBuilder
    }

    /**
     * Renders each non-empty line of text to a Bitmap and prints it via print-image commands.
     */
    private fun applyTextAsImage(builder: PrinterBuilder, section: JSONObject): PrinterBuilder {
        val value = section.getString("value")
        val normalizedValue = value.replace("\r\n", "\n").replace('\r', '\n')
        // The bitmap target width is clamped to 64..1152 dots and defaults to 576.
        val widthPx = section.optInt("imageWidth", DEFAULT_IMAGE_TEXT_WIDTH).coerceIn(64, 1152)
        val bold = section.optBoolean("bold", false)
        val invert = section.optBoolean("invert", false)
        val underline = section.optBoolean("underline", false)
        // Only "height" is read here, clamped to 1..4, and it scales the font size, so height 3
        // gives 96 px text.
        val heightMult = section.optInt("height", 1).coerceIn(1, 4)
        val textSizePx = DEFAULT_TEXT_SIZE_PX * heightMult

        Log.d(
            TAG,
            "applyTextAsImage len=${value.length} widthPx=$widthPx textSizePx=$textSizePx " +
                "bold=$bold invert=$invert underline=$underline",
        )

        var cur: PrinterBuilder = builder
        for (line in normalizedValue.split("\n")) {
            if (line.isNotEmpty()) {
                val alignment = section.optString("alignment", "left")
                val bitmap = renderTextBitmap(line, widthPx, textSizePx, bold, invert, underline, alignment)
                cur = cur.actionPrintImage(ImageParameter(bitmap, widthPx))
            }
            // Unlike applyText, a feed follows every line including the last, so "a\nb" produces
            // image a, feed, image b, feed.
            cur = cur.actionFeedLine(1)
        }
        return cur
    }

    /**
     * Draws one line of text into an ARGB bitmap at least widthPx wide, sized from the paint's
     * font metrics and measured text width.
     */
    private fun renderTextBitmap(
        text: String,
        widthPx: Int,
        textSizePx: Float,
        bold: Boolean,
        invert: Boolean,
        underline: Boolean,
        alignment: String,
    ): Bitmap {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = if (invert) Color.WHITE else Color.BLACK
            this.textSize = textSizePx
            typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            isUnderlineText = underline
        }
        val fontMetrics = paint.fontMetrics
        // Height is the font's top-to-bottom extent rounded up plus 8 px, never below 42. For
        // example, an extent of 37.2 gives 38 + 8 = 46.
        val minimumHeight = max(DEFAULT_LINE_HEIGHT_PX, kotlin.math.ceil((fontMetrics.bottom - fontMetrics.top).toDouble()).toInt() + 8)
        val measuredWidth = kotlin.math.ceil(paint.measureText(text).toDouble()).toInt()
        // The bitmap grows past widthPx rather than clipping long text: 700 px of text with
        // widthPx 576 gives a 716 px bitmap.
        val bitmapWidth = max(widthPx, measuredWidth + 16)
        val bitmap = Bitmap.createBitmap(bitmapWidth, minimumHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // With invert set, the background is black and the text white.
        canvas.drawColor(if (invert) Color.BLACK else Color.WHITE)
        // Left keeps an 8 px margin, right keeps 8 px from the edge, and center has none. For a
        // 576 px bitmap and 200 px of text, center starts at 188 and right at 368, and
        // coerceAtLeast stops either from going negative.
        val startX = when (alignment) {
            "center" -> ((bitmap.width - measuredWidth) / 2f).coerceAtLeast(0f)
            "right" -> (bitmap.width - measuredWidth - 8f).coerceAtLeast(0f)
            else -> 8f
        }
        // Minus fontMetrics.top is the distance from the glyph top to the baseline, so adding 2
        // leaves the tallest glyphs 2 px below the bitmap's top edge.
        val baselineY = -fontMetrics.top + 2f
        canvas.drawText(text, startX, baselineY, paint)
        return bitmap
    }

    private fun applyFeed(builder: PrinterBuilder, section: JSONObject): PrinterBuilder {
        // The line count defaults to 1 and is passed to the printer without clamping.
        val lines = section.optInt("lines", 1)
        return builder.actionFeedLine(lines)
    }

    private fun applyCut(builder: PrinterBuilder, section: JSONObject): PrinterBuilder {
        // Anything other than "full", including a missing key, gives a partial cut.
        val cutType = when (section.optString("cutType", "partial")) {
            "full" -> CutType.Full
            else -> CutType.Partial
        }
        return builder.actionCut(cutType)
    }

    private fun applyQr(builder: PrinterBuilder, section: JSONObject): PrinterBuilder {
        val value = section.getString("value")
        // The level is matched ignoring case, and unknown values fall back to M.
        val level = when (section.optString("level", "m").lowercase()) {
            "l" -> QRCodeLevel.L
            "h" -> QRCodeLevel.H
            "q" -> QRCodeLevel.Q
            else -> QRCodeLevel.M
        }
        val qrCode = QRCodeParameter(value)
            .setLevel(level)
            .setCellSize(section.optInt("cellSize", 8))
        return builder.actionPrintQRCode(qrCode)
    }

    private fun applyBarcode(builder: PrinterBuilder, section: JSONObject): PrinterBuilder {
        val value = section.getString("value")
        // Only "code128" is recognised, and every other value, including a missing key, produces
        // EAN-13.
        val symbology = when (section.optString("symbology", "ean13").lowercase()) {
            "code128" -> BarcodeSymbology.Code128
            else -> BarcodeSymbology.Ean13
        }
        val barcode = BarcodeParameter(value, symbology)
            .setPrintHri(section.optBoolean("printHri", false))
        return builder.actionPrintBarcode(barcode)
    }

    private fun applyImage(builder: PrinterBuilder, section: JSONObject): PrinterBuilder {
        val value = section.getString("value")
        // A data URL prefix is stripped, so "data:image/png;base64,AAA" becomes "AAA", while a
        // string without the marker is decoded whole.
        val base64 = value.substringAfter("base64,", value)
        val bytes = Base64.decode(base64, Base64.DEFAULT)
        // Bytes that decode as Base64 but are not a supported image make decodeByteArray return
        // null, which becomes an IllegalArgumentException.
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            ?: throw IllegalArgumentException("Invalid image base64 data")
        // The width defaults to 406 dots and, unlike the text-as-image width, is not clamped.
        val width = section.optInt("width", 406)
        val alignment = section.optString("alignment", "left")
        val builderWithAlignment = when (alignment) {
            "center" -> builder.styleAlignment(Alignment.Center)
            "right" -> builder.styleAlignment(Alignment.Right)
            else -> builder.styleAlignment(Alignment.Left)
        }
        return builderWithAlignment.actionPrintImage(ImageParameter(bitmap, width))
    }
}
