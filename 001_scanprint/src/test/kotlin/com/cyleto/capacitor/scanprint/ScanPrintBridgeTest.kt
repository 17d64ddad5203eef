/*
 * Drives the ScanPrint plugin end to end. Each test starts a fresh ExampleApp, posts plugin calls
 * through its bridge, and checks the replies, the events and the packets StandInScanner recorded
 * as written. The helpers build on each other: call waits up to 20 s for a reply, data requires
 * success and unwraps its data, and error requires failure and returns the message. Most tests
 * attach and initialize first. Status-request packets are dropped from the written log before
 * comparing, because the poll thread sends them at times no test controls.
 */
package com.cyleto.capacitor.scanprint

import android.graphics.BitmapFactory
import android.hardware.usb.UsbManager
import android.util.Base64
import com.cyleto.capacitor.example.ExampleApp
import com.cyleto.capacitor.example.ExampleAppRun
import com.cyleto.capacitor.stubs.StandInScanner
import com.getcapacitor.JSObject
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** Each ScanPrint job, called through the example app's bridge against the stand-in scanner. */
class ScanPrintBridgeTest : ExampleAppRun() {
    private lateinit var app: ExampleApp
    /**
     * A getter, because app is replaced for every test.
     */
    private val context get() = app.activity.applicationContext

    /**
     * Each test gets a new app, and stop destroys its activity, so each plugin's handleOnDestroy
     * runs between tests.
     */
    @Before fun start() { app = ExampleApp() }
    @After fun stop() { app.close() }

    /**
     * The 20 s wait is longer than ExampleApp's 10 s default. The !! throws, and so fails the
     * test, if no reply came.
     */
    private fun call(method: String, options: JSONObject = JSONObject()): JSObject =
        app.reply(app.call("ScanPrint", method, options), 20_000)!!

    /**
     * The whole reply is the assertion message, so a failing call shows its error. A success with
     * no data gives an empty JSObject.
     */
    private fun data(method: String, options: JSONObject = JSONObject()): JSObject =
        call(method, options).also { assertTrue(it.toString(), it.getBoolean("success")) }.getJSObject("data") ?: JSObject()

    private fun error(method: String) = call(method).also { assertFalse(it.getBoolean("success")) }.getJSObject("error")!!.getString("message")

    /**
     * There are two booleans here: data() checks that the bridge call succeeded, and the returned
     * success is the step's own result, which is false for step 3 below.
     */
    private fun calibrate(step: Int, param: Int = 0) = data("calibrate", JSONObject().put("step", step).put("param", param)).getBoolean("success")

    private fun initialize() {
        StandInScanner.attach(context)
        assertEquals(107, data("initialize").getInt("version"))
    }

    /**
     * Gives one lower-case hex string per packet, so packet lists compare by content; ByteArray
     * equality alone compares identity.
     */
    private fun hex(packets: List<ByteArray>) = packets.map { p -> p.joinToString("") { "%02x".format(it) } }

    /** What the driver wrote after [from], without the status requests. */
    private fun writtenSince(from: Int) = hex(StandInScanner.written.drop(from).filter { !(it.size == 1 && it[0] == ScannerCommands.POLL_STATUS) })

    @Test
    fun isAvailableFollowsAttachAndDetach() {
        // Before attach nothing is found, so available is false, yet the call itself still
        // succeeds.
        assertFalse(data("isAvailable").getBoolean("available"))
        StandInScanner.attach(context)
        val attached = data("isAvailable")
        assertTrue(attached.getBoolean("available"))
        // Attaching grants no permission; after initialize, the check below shows that it has been
        // granted.
        assertFalse(attached.getBoolean("hasPermission"))
        assertEquals(StandInScanner.device.deviceName, attached.getString("deviceName"))
        assertEquals(0x1142, attached.getInt("vendorId"))
        assertEquals(0x0F1D, attached.getInt("productId"))
        StandInScanner.detach(context)
        assertFalse(data("isAvailable").getBoolean("available"))
    }

    @Test
    fun initializeAsksPermissionThenWritesInitSequenceAndSettles() {
        initialize()
        val usb = context.getSystemService(UsbManager::class.java)!!
        assertTrue(usb.hasPermission(StandInScanner.device))
        val defaults = CalibrationDefaults.create()
        assertEquals("a3", hex(StandInScanner.written)[1])
        val expected = listOf(byteArrayOf(ScannerCommands.INIT)) + InitSequenceBuilder.buildInitSequence(defaults, true) +
            listOf(ScannerCommands.STATUS_ACK)
        // The writes must be INIT, then the full init sequence with the motor table, then
        // STATUS_ACK. Status requests are ignored wherever they fall.
        assertEquals(hex(expected), writtenSince(0))

        val before = StandInScanner.written.size
        // Step 13 re-inits: it writes INIT and the sequence again, this time without the motor
        // timing table.
        assertTrue(calibrate(13, 0))
        val withoutMotorTable = listOf(byteArrayOf(ScannerCommands.INIT)) + InitSequenceBuilder.buildInitSequence(defaults, false)
        assertEquals(hex(withoutMotorTable), writtenSince(before))

        // A re-init while the poll thread polls goes out whole, no status request between its packets.
        val whole = hex(listOf(byteArrayOf(ScannerCommands.INIT), byteArrayOf(ScannerCommands.POLL_STATUS)) +
            InitSequenceBuilder.buildInitSequence(defaults, false))
        // Five rounds give the poll thread several chances to interleave. Each round must hold
        // INIT, one status request, then the whole sequence with nothing between its packets.
        repeat(5) {
            val from = StandInScanner.written.size
            assertTrue(calibrate(13, 0))
            val sent = hex(StandInScanner.written.drop(from))
            // indexOf finds this round's first INIT. If there is none, the -1 makes subList throw,
            // which fails the test.
            val init = sent.indexOf(whole[0])
            assertEquals(whole, sent.subList(init, init + whole.size))
        }
    }

    @Test
    fun initializeRejectsWhenDetachedOrDenied() {
        // Messages are compared word for word, so any change to the plugin's wording breaks these
        // checks.
        assertEquals("ScanPrint scanner not found (VID 0x1142 PID 0x0F1D)", error("initialize"))
        StandInScanner.grantPermission = false
        StandInScanner.attach(context)
        assertEquals("USB permission denied for ScanPrint scanner", error("initialize"))
    }

    @Test
    fun eachSlipGivesAScanCompleteWithItsJpeg() {
        initialize()
        app.listen("ScanPrint", "scanComplete")
        // The path is resolved against the directory the tests run in.
        val slip = File("example/slip.png").readBytes()
        for (n in 1..2) {
            // A person feeds the next slip once the scanner has let the last one go.
            if (n > 1) app.waitMs(1_500)
            StandInScanner.insertSlip(slip)
            val scan = app.awaitEvent("scanComplete", n, 30_000)!!
            assertEquals(1728, scan.getInt("width"))
            assertEquals(864, scan.getInt("height"))
            // imageDataUrl must be exactly the JPEG data-URL prefix plus imageBase64, so both
            // fields carry the same bytes.
            assertEquals("data:image/jpeg;base64," + scan.getString("imageBase64"), scan.getString("imageDataUrl"))
            val jpeg = Base64.decode(scan.getString("imageBase64"), Base64.DEFAULT)
            val image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
            // Only the low byte of the pixel, its blue channel, is compared against 128.
            fun dark(x: Int, y: Int) = (image.getPixel(x, y) and 0xFF) < 128
            // slip.png (432 × 216) has marks at x 30–200, y 20–50 and x 300–400, y 150–190; the
            // render is four times its size.
            assertTrue(dark(460, 140) && dark(1400, 680))
            assertFalse(dark(1400, 140) || dark(460, 680) || dark(860, 400))
        }
        // Polling stopped (step 0) while a slip renders stays stopped once the render is done.
        app.listen("ScanPrint", "scanError")
        // Step 102 with param 1 turns debug mode on, so the next slip also yields a .RawAnalysis
        // scanError.
        assertTrue(calibrate(102, 1))
        app.waitMs(1_500)
        StandInScanner.insertSlip(slip)
        // Waits on that error, not on a fixed delay, so step 0 arrives while this slip is still
        // being handled.
        app.until(30_000) { app.events("scanError").firstOrNull { it.getString("message")!!.startsWith(".RawAnalysis") } }
        assertTrue(calibrate(0))
        // The third scanComplete shows that the slip still finishes after polling stops.
        assertNotNull(app.awaitEvent("scanComplete", 3, 30_000))
        // Only the SS_STOPPED bit is masked out and checked; other status bits may be anything
        // here.
        assertEquals(ScannerConstants.SS_STOPPED, data("getStatus").getInt("status") and ScannerConstants.SS_STOPPED)
    }

    @Test
    fun calibrateResolvesEachStepAsItsCodeReturns() {
        initialize()
        // Every listed step must resolve with success. Per the other tests, 13 re-inits, 102 sets
        // debug mode and 0 stops polling.
        for (step in listOf(1, 4, 5, 9, 10, 11, 13, 15, 37, 46, 47, 100, 101, 102, 0, 6, 25)) {
            assertTrue("step $step", calibrate(step))
        }
        assertFalse(calibrate(3))
        // With no options, step is missing and the call itself is rejected, unlike step 3, which
        // resolves with success false.
        assertEquals("step is required", error("calibrate"))
    }

    @Test
    fun debugModeSendsDebugErrorsAndStatusPolls() {
        initialize()
        app.listen("ScanPrint", "scanError")
        app.listen("ScanPrint", "statusPoll")
        assertTrue(calibrate(102, 1))
        val debug = app.awaitEvent("scanError")!!
        assertTrue(debug.getBoolean("isDebug"))
        assertEquals(".Debug mode ON", debug.getString("message"))
        val poll = app.awaitEvent("statusPoll")!!
        // statusPoll events carry the last poll's state and the text from
        // CalibrationData.calibrationStatus.
        assertEquals(3, poll.getInt("state"))
        assertEquals("defaults motorCurrent=0xff", poll.getString("calibrationStatus"))
    }

    @Test
    fun getStatusReportsCompositeBitsLastPollAndCalibration() {
        // Before initialize, only SS_STOPPED is set.
        assertEquals(ScannerConstants.SS_STOPPED, data("getStatus").getInt("status"))
        initialize()
        // Polling off, then a re-init polls once with the slip in.
        assertTrue(calibrate(0))
        StandInScanner.insertSlip(File("example/slip.png").readBytes())
        assertTrue(calibrate(13, 1))
        val status = data("getStatus")
        val bits = status.getInt("status")
        // The low 16 bits are flag bits; the bits from 16 up hold pollSeq's low byte, which is
        // checked next.
        assertEquals(ScannerConstants.SS_LOADED or ScannerConstants.SS_THREAD or ScannerConstants.SS_STOPPED or ScannerConstants.SS_PAPER, bits and 0xFFFF)
        assertEquals(status.getInt("pollSeq") and 0xFF, bits shr 16)
        assertEquals(3, status.getInt("state"))
        assertEquals(0x04, status.getInt("flags"))
        // rawHex begins with state 03 and flags 04, which agrees with the two checks above.
        assertEquals("0304", status.getString("rawHex")!!.take(4))
        assertEquals("defaults motorCurrent=0xff", status.getString("calibrationStatus"))
    }

    @Test
    fun disconnectShutsTheScannerDownAndReleasesUsb() {
        initialize()
        data("disconnect")
        // CONFIG_SHUTDOWN must be the very last write in the unfiltered log, so no poll may follow
        // it.
        assertEquals(hex(listOf(ScannerCommands.CONFIG_SHUTDOWN)).single(), hex(StandInScanner.written).last())
        assertFalse(StandInScanner.open)
        // SS_LOADED clears once the USB connection is released.
        assertEquals(0, data("getStatus").getInt("status") and ScannerConstants.SS_LOADED)
    }

    @Test
    fun rejectPaperResolves() {
        // Only the fact that the call resolves is checked here.
        assertTrue(call("rejectPaper").getBoolean("success"))
    }

    @Test
    fun attachAndDetachArriveAsEvents() {
        app.listen("ScanPrint", "scannerAttached")
        app.listen("ScanPrint", "scannerDetached")
        StandInScanner.attach(context)
        val attached = app.awaitEvent("scannerAttached")!!
        // The attach event carries the same vendorId and hasPermission fields that isAvailable
        // reports.
        assertEquals(0x1142, attached.getInt("vendorId"))
        assertFalse(attached.getBoolean("hasPermission"))
        StandInScanner.detach(context)
        assertNotNull(app.awaitEvent("scannerDetached"))
    }
}
