/*
 * Drives the StarXpand plugin through ExampleApp's bridge against StandInPrinters, starting each
 * test with one Lan, one Bluetooth and one Usb printer. Tests post calls, read the replies, and
 * inspect what a printer received through its jobs list and PrintedJob.contents. Bluetooth
 * permissions are either set directly on the Robolectric application shadow or answered through
 * ExampleApp.answerPermissions, as the system dialog would answer them. Failures are checked by
 * error code, and also by message where the wording is part of the contract.
 */
package com.cyleto.capacitor.starxpand

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Color
import android.util.Base64
import com.cyleto.capacitor.example.ExampleApp
import com.cyleto.capacitor.example.ExampleAppRun
import com.cyleto.capacitor.example.PrintedJob
import com.cyleto.capacitor.stubs.StandInPrinters
import com.getcapacitor.JSObject
import com.starmicronics.stario10.InterfaceType
import java.io.ByteArrayOutputStream
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Each StarXpand job, called through the example app's bridge against the stand-in printers. */
class StarXpandBridgeTest : ExampleAppRun() {
    private lateinit var app: ExampleApp
    /**
     * A getter, so each use finds the Lan printer added for the current test.
     */
    private val lan get() = StandInPrinters.printers.first { it.interfaceType == InterfaceType.Lan }

    @Before fun start() {
        app = ExampleApp()
        // Printers are added only after ExampleApp is built, because its constructor resets
        // StandInPrinters.
        StandInPrinters.add(InterfaceType.Lan, "00:11:62:00:00:01")
        StandInPrinters.add(InterfaceType.Bluetooth, "00:11:62:00:00:02")
        StandInPrinters.add(InterfaceType.Usb, "USB:2581-0001")
    }
    @After fun stop() { app.close() }

    /**
     * Waits on the reply with ExampleApp's 10 s default.
     */
    private fun call(method: String, options: JSONObject = JSONObject()): JSObject = app.reply(app.call("StarXpand", method, options))!!

    private fun data(method: String, options: JSONObject = JSONObject()): JSObject =
        call(method, options).also { assertTrue(it.toString(), it.getBoolean("success")) }.getJSObject("data") ?: JSObject()

    /** The error's code and message. */
    private fun error(method: String, options: JSONObject = JSONObject()): Pair<String?, String?> =
        call(method, options).also { assertFalse(it.getBoolean("success")) }.getJSObject("error")!!.let { it.getString("code") to it.getString("message") }

    /**
     * Grants both Bluetooth permissions straight on the application shadow, without a dialog.
     */
    private fun grantBluetooth() = shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)

    private fun connectLan() = data("connect", JSONObject().put("interfaceType", "lan").put("identifier", lan.identifier))

    /**
     * renderMode is put only when given, so leaving it out lets the plugin choose.
     */
    private fun print(vararg sections: JSONObject, renderMode: String? = null) =
        JSONObject().put("sections", JSONArray(sections.toList())).apply { renderMode?.let { put("renderMode", it) } }

    private fun text(value: String) = JSONObject().put("type", "text").put("value", value)

    private fun pngBase64(): String {
        // An all-black 40 × 20 PNG, so the image sections have real pixels to print.
        val bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK) }
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    @Test
    fun isAvailableOnSdk35() {
        // Needs neither a permission nor a connection.
        assertTrue(data("isAvailable").getBoolean("available"))
    }

    @Test
    fun requestPermissionsReportsGrantedOrTheSystemsAnswer() {
        // Posts without waiting, so answerPermissions can find the pending request before the
        // reply is read.
        fun asked(grant: Boolean): String? {
            val id = app.call("StarXpand", "requestPermissions")
            app.answerPermissions(grant)
            return app.reply(id)!!.getJSObject("data")!!.getString("bluetooth")
        }
        assertEquals("granted", asked(grant = true))
        // Once the permission is granted, a second call resolves with no dialog, so data() can
        // wait for it directly.
        assertEquals("granted", data("requestPermissions").getString("bluetooth"))
        // Denying on the shadow makes the next call raise a new request, which answerPermissions
        // needs in order to find it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        assertEquals("denied", asked(grant = false))
    }

    @Test
    fun discoverPrintersReturnsTheRequestedTypes() {
        // Without Bluetooth permission, asking for bluetooth fails with PERMISSION_DENIED.
        assertEquals("PERMISSION_DENIED", error("discoverPrinters", JSONObject().put("interfaceTypes", JSONArray(listOf("bluetooth")))).first)
        grantBluetooth()
        // discoveryTimeMs 100 keeps each discovery short, and each result is flattened to its type
        // and identifier.
        fun found(options: JSONObject) = data("discoverPrinters", options.put("discoveryTimeMs", 100)).getJSONArray("printers")
            .let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("interfaceType") + " " + a.getJSONObject(it).getString("identifier") } }
        assertEquals(listOf("lan 00:11:62:00:00:01", "usb USB:2581-0001"), found(JSONObject().put("interfaceTypes", JSONArray(listOf("lan", "usb")))))
        // With no interfaceTypes given, all three types are searched, so all three printers come
        // back.
        assertEquals(3, found(JSONObject()).size)
        // An unknown type fails here as DISCOVERY_FAILED, not as INVALID_ARGUMENT.
        assertEquals("DISCOVERY_FAILED", error("discoverPrinters", JSONObject().put("interfaceTypes", JSONArray(listOf("serial")))).first)
        assertEquals(1, found(JSONObject().put("interfaceTypes", JSONArray(listOf("bluetooth")))).size)
    }

    @Test
    fun connectOpensTheKnownPrinterOnly() {
        app.listen("StarXpand", "statusChanged")
        val connected = connectLan()
        assertTrue(connected.getBoolean("connected"))
        assertEquals(lan.identifier, connected.getJSObject("printer")!!.getString("identifier"))
        assertEquals("lan", connected.getJSObject("printer")!!.getString("interfaceType"))
        // Connecting fires statusChanged with connected true.
        assertTrue(app.awaitEvent("statusChanged")!!.getBoolean("connected"))

        assertEquals("INVALID_ARGUMENT" to "identifier is required", error("connect", JSONObject().put("interfaceType", "lan")))
        // An identifier that no printer has fails to open, with CONNECT_FAILED.
        assertEquals("CONNECT_FAILED", error("connect", JSONObject().put("interfaceType", "lan").put("identifier", "nowhere")).first)
    }

    @Test
    fun getStatusReportsThePrinterOnceConnected() {
        // Before connecting, the status holds connected false and nothing else.
        assertEquals("{\"connected\":false}", data("getStatus").toString())
        connectLan()
        // The flags change after connect and still show up, so getStatus must ask the printer
        // rather than use a copy taken at connect.
        lan.paperEmpty = true
        lan.coverOpen = true
        val status = data("getStatus")
        assertTrue(status.getBoolean("connected"))
        // The string compare fixes the key order as well as the values.
        assertEquals("{\"hasError\":false,\"paperEmpty\":true,\"coverOpen\":true,\"drawerOpenCloseSignal\":false}", status.getJSObject("status").toString())
    }

    @Test
    fun printReceiptSendsEverySectionInOrder() {
        connectLan()
        val png = pngBase64()
        // The \r\n splits the text into two lines with feed 1 between them, as the expected
        // contents show.
        val result = data("printReceipt", print(
            text("Total\r\n12.00").put("bold", true).put("alignment", "right").put("width", 2),
            JSONObject().put("type", "image").put("value", png).put("width", 200),
            JSONObject().put("type", "image").put("value", "data:image/png;base64,$png"),
            JSONObject().put("type", "qr").put("value", "https://example.com/r/1"),
            JSONObject().put("type", "barcode").put("value", "4901234567894"),
            JSONObject().put("type", "feed").put("lines", 3),
            JSONObject().put("type", "cut").put("cutType", "full"),
        ))
        // No renderMode and content that is not graphics only give text mode.
        assertEquals("{\"printed\":true,\"renderMode\":\"text\"}", result.toString())
        // The 200-wide image keeps the 40 × 20 image's 2:1 ratio, while the data-URL image with no
        // width prints at 408 × 203. The barcode goes out as Ean13 and the cut as Full.
        assertEquals(
            "[{\"text\":\"Total\"},{\"feed\":1},{\"text\":\"12.00\"},{\"image\":{\"width\":200,\"height\":100}}," +
                "{\"image\":{\"width\":408,\"height\":203}},{\"qr\":\"https:\\/\\/example.com\\/r\\/1\"}," +
                "{\"barcode\":\"4901234567894\",\"symbology\":\"Ean13\"},{\"feed\":3},{\"cut\":\"Full\"}]",
            PrintedJob.contents(lan.jobs.single()).toString(),
        )
    }

    @Test
    fun printReceiptInImageModeDrawsTheText() {
        connectLan()
        assertEquals("image", data("printReceipt", print(text("HELLO"), renderMode = "image")).getString("renderMode"))
        // This nested path follows the job's JSON layout, so a change in how commands are nested
        // moves it.
        val image = JSONObject(lan.jobs.single()).getJSONArray("contents").getJSONObject(0).getJSONArray("contents")
            .getJSONObject(1).getJSONArray("contents").getJSONObject(0)
        assertEquals("Action.Print.Image", image.getString("method"))
        val raster = Base64.decode(image.getJSONObject("parameter").getString("source"), Base64.DEFAULT)
        // Counts the set bits in the raster: at least 100 shows the text was drawn, and fewer than
        // half shows it was not filled solid.
        val ink = raster.sumOf { Integer.bitCount(it.toInt() and 0xFF) }
        assertTrue("ink bits $ink of ${raster.size * 8}", ink in 100 until raster.size * 4)
    }

    @Test
    fun printReceiptRejectsBadInput() {
        // NOT_CONNECTED comes even though the sections here are valid.
        assertEquals("NOT_CONNECTED", error("printReceipt", print(text("x"))).first)
        connectLan()
        assertEquals("INVALID_ARGUMENT" to "sections is required", error("printReceipt", JSONObject()))
        assertEquals("INVALID_ARGUMENT" to "Unsupported section type: logo", error("printReceipt", print(JSONObject().put("type", "logo"))))
        assertEquals("INVALID_ARGUMENT" to "Invalid image base64 data",
            error("printReceipt", print(JSONObject().put("type", "image").put("value", "bm90IGFuIGltYWdl"))))
        // None of the rejected calls reached the printer.
        assertTrue(lan.jobs.isEmpty())
    }

    @Test
    fun disconnectClosesAndTellsListeners() {
        connectLan()
        app.listen("StarXpand", "statusChanged")
        assertTrue(data("disconnect").getBoolean("disconnected"))
        // Disconnecting fires statusChanged again, this time with connected false.
        assertFalse(app.awaitEvent("statusChanged")!!.getBoolean("connected"))
        assertFalse(data("getStatus").getBoolean("connected"))
    }
}
