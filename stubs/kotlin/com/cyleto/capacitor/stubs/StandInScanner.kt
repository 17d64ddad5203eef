// A stand-in for the ScanPrint USB slip scanner (VID 0x1142, PID 0x0F1D), a device these machines
// lack. It models the device: its status vector, the command flow the driver runs, a slip streamed
// as raw lines, attach/detach and the system's permission answer. Robolectric puts it behind
// UsbManager through the shadows in this file.
package com.cyleto.capacitor.stubs

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.UsbRequest
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeoutException
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowUsbManager

object StandInScanner {
    const val VENDOR_ID = 0x1142
    const val PRODUCT_ID = 0x0F1D
    const val VERSION = "1.07"
    private const val PLANE_WIDTH = 864
    // Device code 0: 864 px × 3 planes of 8 bits.
    const val STRIDE = PLANE_WIDTH * 3
    private const val LINES_PER_TRANSFER = 16

    val device: UsbDevice by lazy {
        fun bulk(address: Int) = UsbEndpoint(address, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)
        val iface = UsbInterface(0, 0, "scanner", 0xFF, 0, 0)
        iface.setEndpoints(arrayOf(bulk(0x01), bulk(0x81), bulk(0x82)))
        val config = UsbConfiguration(1, "scanner", 0, 0)
        config.setInterfaces(arrayOf(iface))
        UsbDevice.Builder(
            "/dev/bus/usb/001/002", VENDOR_ID, PRODUCT_ID, 0xFF, 0, 0, "Stand-in", "Slip scanner",
            VERSION, arrayOf(config), "0001", false, false, false, false, false,
        ).build(object : IUsbSerialReader.Stub() {
            override fun getSerial(packageName: String?) = "0001"
        })
    }

    /** The answer the system's permission dialog gives. */
    @Volatile var grantPermission = true
    /** Every packet the driver wrote to 0x01, in order. */
    val written = CopyOnWriteArrayList<ByteArray>()
    @Volatile var attached = false
        private set
    @Volatile var open = false
        private set

    private val lock = Object()
    private var state = 3
    private var flags = 0
    private var subState = 0
    private var lineCounter = 0
    private var pollSeq = 0
    private var postScanPolls = 0
    private val statusQueue = ArrayDeque<ByteArray>()
    private var data = ByteArray(0)
    private var slip: ByteArray? = null
    private var streamPos = -1
    internal val queued = CopyOnWriteArrayList<UsbRequest>()

    fun reset() = synchronized(lock) {
        grantPermission = true
        written.clear()
        attached = false
        open = false
        state = 3; flags = 0; subState = 0; lineCounter = 0; pollSeq = 0
        statusQueue.clear(); data = ByteArray(0); slip = null; streamPos = -1
        queued.clear()
    }

    fun attach(context: Context) {
        attached = true
        Shadow.extract<ShadowUsbManager>(usbManager(context)).addOrUpdateUsbDevice(device, false)
        context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
    }

    fun detach(context: Context) {
        attached = false
        open = false
        Shadow.extract<ShadowUsbManager>(usbManager(context)).removeUsbDevice(device)
        context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
    }

    private fun usbManager(context: Context) = context.getSystemService(Context.USB_SERVICE) as UsbManager

    /**
     * Feeds a slip: the PNG is scaled to the three 864 px planes and stored as raw lines, bottom
     * line first, each line's columns mirrored, planes in tap layout 0, as the driver decodes them.
     */
    fun insertSlip(png: ByteArray) {
        val bmp = BitmapFactory.decodeByteArray(png, 0, png.size) ?: throw IllegalArgumentException("not an image")
        val width = STRIDE
        val height = bmp.height * width / bmp.width
        val pixels = IntArray(bmp.width * bmp.height)
        bmp.getPixels(pixels, 0, bmp.width, 0, 0, bmp.width, bmp.height)
        val raw = ByteArray(height * STRIDE)
        for (line in 0 until height) {
            val srcRow = (height - 1 - line) * bmp.height / height * bmp.width
            for (i in 0 until STRIDE) {
                val x = width - 1 - ((i % 3) * PLANE_WIDTH + i / 3)
                val p = pixels[srcRow + x * bmp.width / width]
                val grey = ((p shr 16 and 0xFF) * 30 + (p shr 8 and 0xFF) * 59 + (p and 0xFF) * 11) / 100
                raw[line * STRIDE + i] = grey.toByte()
            }
        }
        synchronized(lock) {
            slip = raw
            flags = flags or 0x04
        }
    }

    private fun status(): ByteArray {
        pollSeq++
        val v = ByteArray(16)
        v[0] = state.toByte(); v[1] = flags.toByte(); v[2] = 0; v[3] = subState.toByte()
        for (i in 0 until 4) {
            v[4 + i] = (lineCounter shr (8 * i)).toByte()
            v[12 + i] = (pollSeq shr (8 * i)).toByte()
        }
        // Post-scan lasts two status reads while the slip leaves, then the scanner is idle.
        if (state == 1 && subState == 0 && ++postScanPolls >= 2) state = 3
        return v
    }

    private fun blankLine() = ByteArray(STRIDE) { 0xFF.toByte() }

    private fun command(p: ByteArray) = synchronized(lock) {
        val arg = if (p.size > 1) p[1].toInt() and 0xFF else 0
        when (p[0].toInt() and 0xFF) {
            0x04 -> { state = 3; flags = flags and 0x04; subState = 0; streamPos = -1 }
            0xA3 -> statusQueue.addLast(status())
            // ARM: armed with the paper; the plain arm has a line ready at once, the extended one
            // waits for REQUEST_LINE_AUTO.
            0x28 -> if (slip != null) {
                state = 0; flags = 0x0C; subState = if (arg == 0xC8) 0 else 4
            }
            0x0D -> if (arg == 0) data += blankLine() else if (slip != null) { streamPos = 0; lineCounter = 0 }
            0x23 -> if (subState == 4) { data += blankLine(); subState = 0 }
            0x08 -> if (state == 1 && subState == 5) { subState = 0; flags = 0; slip = null; postScanPolls = 0 }
            // Shutdown stops motor and light; a slip still in stays sensed.
            0x1B -> if (arg == 0x06) { state = 3; flags = flags and 0x04; subState = 0; streamPos = -1 }
        }
    }

    /** One bulk transfer on [endpoint]; -1 when the device is gone or nothing came in time. */
    internal fun transfer(endpoint: Int, buf: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        if (!attached || !open) return -1
        when (endpoint) {
            0x01 -> {
                val packet = buf.copyOfRange(offset, offset + length)
                written.add(packet)
                command(packet)
                return length
            }
            0x82 -> synchronized(lock) {
                val v = statusQueue.removeFirstOrNull() ?: return@synchronized
                v.copyInto(buf, offset, 0, minOf(length, v.size))
                return minOf(length, v.size)
            }
            0x81 -> synchronized(lock) {
                if (data.isEmpty()) return@synchronized
                val n = minOf(length, data.size)
                data.copyInto(buf, offset, 0, n)
                data = data.copyOfRange(n, data.size)
                return n
            }
        }
        Thread.sleep(timeout.toLong())
        return -1
    }

    /** Streams the next lines of the slip into a queued request's buffer; false when none is due. */
    internal fun fill(buffer: ByteBuffer): Boolean = synchronized(lock) {
        val raw = slip ?: return false
        if (!attached || streamPos < 0 || streamPos >= raw.size) return false
        val lines = minOf(LINES_PER_TRANSFER, buffer.remaining() / STRIDE, (raw.size - streamPos) / STRIDE)
        buffer.put(raw, streamPos, lines * STRIDE)
        streamPos += lines * STRIDE
        lineCounter += lines
        if (streamPos >= raw.size) { state = 1; subState = 5; streamPos = -1 }
        true
    }

    @Implements(UsbManager::class)
    class ShadowStandInUsbManager : ShadowUsbManager() {
        /** The system's dialog, answered at once with [grantPermission]. */
        @Implementation
        fun requestPermission(device: UsbDevice, pi: PendingIntent) {
            // No dialog is shown: the answer is read from grantPermission and sent through the
            // PendingIntent at once, where Android replies only after the user chooses.
            val granted = grantPermission
            if (granted) grantPermission(device)
            pi.send(RuntimeEnvironment.getApplication(), 0, Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
        }
    }

    @Implements(UsbDeviceConnection::class)
    class ShadowStandInConnection {
        @Implementation
        fun claimInterface(intf: UsbInterface, force: Boolean): Boolean {
            open = attached
            return open
        }

        /**
         * Always reports success and leaves open as it is; only close clears it.
         */
        @Implementation
        fun releaseInterface(intf: UsbInterface) = true

        @Implementation
        fun close() { open = false }

        /**
         * A read with nothing queued sleeps the whole timeout and returns -1, and a timeout of 0
         * returns at once, where Android waits without limit; a status read hands over one queued
         * vector, cut to length.
         */
        @Implementation
        fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int =
            transfer(endpoint.address, buffer, offset, length, timeout)

        @Implementation
        fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int =
            transfer(endpoint.address, buffer, 0, length, timeout)

        /**
         * Polls every 2 ms. A request comes back only once it is cancelled or once fill has put
         * slip lines in its buffer.
         */
        @Implementation
        fun requestWait(timeout: Long): UsbRequest {
            val deadline = System.currentTimeMillis() + timeout
            while (System.currentTimeMillis() < deadline) {
                for (request in queued) {
                    val shadow = Shadow.extract<ShadowStandInRequest>(request)
                    if (shadow.cancelled || fill(shadow.buffer!!)) {
                        queued.remove(request)
                        return request
                    }
                }
                Thread.sleep(2)
            }
            throw TimeoutException()
        }
    }

    @Implements(UsbRequest::class)
    class ShadowStandInRequest {
        @RealObject lateinit var request: UsbRequest
        var buffer: ByteBuffer? = null
        var cancelled = false

        /**
         * Only endpoint 0x81 can be initialized, where Android also accepts the connection's other
         * endpoints.
         */
        @Implementation
        fun initialize(connection: UsbDeviceConnection, endpoint: UsbEndpoint) = endpoint.address == 0x81

        @Implementation
        fun queue(buffer: ByteBuffer): Boolean {
            this.buffer = buffer
            cancelled = false
            queued.add(request)
            return open
        }

        /**
         * length is ignored; fill writes whole lines up to the buffer's remaining space.
         */
        @Implementation
        fun queue(buffer: ByteBuffer, length: Int) = queue(buffer)

        /**
         * Always succeeds and only marks the request; requestWait then returns it as done.
         */
        @Implementation
        fun cancel(): Boolean {
            cancelled = true
            return true
        }

        @Implementation
        fun close() { queued.remove(request) }
    }
}
