package com.cyleto.capacitor.scanprint

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.UsbRequest
import android.os.Build
import android.util.Log

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

class ScanPrintScanner(
  private val context: Context,
  private val onEvent: (ScannerEvent) -> Unit,
) {
  companion object {
    private const val TAG = "ScanPrintScanner"
    /** Driver version reported in debug output. */
    private const val DRIVER_VERSION = "lifecycle-v2"
    private const val ACTION_USB_PERMISSION =
      "com.cyleto.capacitor.scanprint.USB_PERMISSION"
    private const val STATUS_READ_SIZE = 16
    private const val IMAGE_READ_CHUNK = 512
    // Priming rounds before the real acquisition; calibrate(100, n) sets 0..2.
    private const val DEFAULT_PRIMING_ROUNDS = 2
  }

  // Calibration defaults, reloaded by runInitSequence.
  private var calibration: CalibrationData = CalibrationDefaults.create()

  private val usbManager =
    context.getSystemService(Context.USB_SERVICE) as UsbManager
  private var device: UsbDevice? = null
  private var connection: UsbDeviceConnection? = null
  private var usbInterface: UsbInterface? = null
  private var epOut: UsbEndpoint? = null
  private var epStatusIn: UsbEndpoint? = null  // 0x82 bulk IN
  private var epDataIn: UsbEndpoint? = null  // 0x81 bulk IN

  private val pollThreadRunning = AtomicBoolean(false)
  private val pollingEnabled = AtomicBoolean(false)
  private val inCallback = AtomicBoolean(false)
  // Set while a render holds polling paused; a caller's stop clears it, so the render leaves
  // polling off.
  private val renderPausedPolling = AtomicBoolean(false)
  private val loaded = AtomicBoolean(false)

  private val pollCounter = AtomicInteger(0)
  // Set after runInitSequence so the poll thread resets its local state
  // (debug counter and paper-handled latch).
  private val pollStateReset = AtomicBoolean(false)

  /// While set, a command burst owns the USB pipes and the poll thread
  /// stays off them.
  private val commandBurst = AtomicBoolean(false)
  /// Held for each status exchange, init sequence and command burst, so the poll thread and a
  /// calibrate step never use the USB pipes at once.
  private val usbLock = Any()
  private var pollThread: Thread? = null
  // Last status snapshot, updated by every pollStatusOnce().
  private var lastStatus: ScannerStatus = ScannerStatus(ByteArray(STATUS_READ_SIZE))

  /// Send the motor timing table as part of init. Toggled via
  /// `calibrate(13, param)`.
  private var sendMotorTable: Boolean = ScannerConstants.SEND_MOTOR_TIMING_TABLE

  /// Overrides the calibration motor current when non-null.
  /// Set via calibrate(15, value).
  private var motorCurrentOverride: Int? = null

  // Priming rounds: arm → trigger → read cycles before the real scan.
  // Set via calibrate(100, n), clamped to 0..2.
  private var primingRounds: Int = DEFAULT_PRIMING_ROUNDS

  /// Debug mode: when true the driver emits extra diagnostics via
  /// ScannerEvent.Error debug events. Set via calibrate(102, 1).
  private var debugMode: Boolean = false

  /// When debug mode is on, dump each raw scan stream to a .bin file in
  /// context.getExternalFilesDir(null) (or the cache dir) for offline analysis.
  private var dumpRawScan: Boolean = true

  /// Device code selecting the expected image geometry. Set via calibrate(10, dev).
  private var devCode: Int = ScannerConstants.EDEV200A6_864

  private var acquisitionMode: Int = 2

  /// Line tap layout used when rendering. Set via calibrate(101, mode).
  private var tapMode: Int = 0

  private fun expectedImageConfig(): ScanImageConfig =
    ImageUtils.decodeConfigForDevice(devCode)

  private fun applyDllCvDefaults() {
    acquisitionMode = 2
    devCode = ScannerConstants.EDEV200A6_864
    val cfg = expectedImageConfig()
    emitDebug(
      ".Acquisition default dev=$devCode mode=$acquisitionMode " +
        "-> ${cfg.widthPx}px stride ${cfg.lineStrideBytes}"
    )
  }

  fun checkAvailability(): ScannerAvailability {
    val dev = findDevice() ?: return ScannerAvailability(
      available = false,
      hasPermission = false,
    )
    return ScannerAvailability(
      available = true,
      hasPermission = usbManager.hasPermission(dev),
      deviceName = dev.deviceName,
      vendorId = dev.vendorId,
      productId = dev.productId,
    )
  }

  val isLoaded: Boolean get() = loaded.get()

  private var usbAttachReceiver: BroadcastReceiver? = null

  /**
   * Watches system USB attach/detach for our VID/PID and reports them as
   * scanner events.
   */
  fun startUsbMonitoring() {
    // Repeated calls keep the first receiver and do not register twice.
    if (usbAttachReceiver != null) return
    usbAttachReceiver = object : BroadcastReceiver() {
      override fun onReceive(ctx: Context?, intent: Intent?) {
        // Intents without an action are ignored.
        if (intent?.action == null) return
        when (intent.action) {
          UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
            val dev = usbDeviceFromIntent(intent) ?: return
            if (isOurDevice(dev)) {
              onEvent.invoke(ScannerEvent.ScannerAttached(
                deviceName = dev.deviceName ?: "",
                vendorId = dev.vendorId,
                productId = dev.productId,
                hasPermission = usbManager.hasPermission(dev)
              ))
            }
          }
          UsbManager.ACTION_USB_DEVICE_DETACHED -> {
            val dev = usbDeviceFromIntent(intent) ?: return
            if (isOurDevice(dev)) {
              onEvent.invoke(ScannerEvent.ScannerDetached)
            }
          }
        }
      }
    }
    val filter = IntentFilter().apply {
      addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
      addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // Not exported: only the system and this app can deliver to it, and system USB broadcasts
      // still arrive.
      context.registerReceiver(
        usbAttachReceiver,
        filter,
        Context.RECEIVER_NOT_EXPORTED,
      )
    } else {
      @Suppress("UnspecifiedRegisterReceiverFlag")
      context.registerReceiver(usbAttachReceiver, filter)
    }
  }

  fun stopUsbMonitoring() {
    usbAttachReceiver?.let {
      // Unregister errors, such as an already-removed receiver, are swallowed so the field is
      // always cleared.
      try {
        context.unregisterReceiver(it)
      } catch (_: Exception) {
      }
    }
    usbAttachReceiver = null
  }

  private fun isOurDevice(dev: UsbDevice): Boolean =
    dev.vendorId == ScannerConstants.VID &&
      dev.productId == ScannerConstants.PID

  /**
   * The `UsbDevice` parcelable extra uses the typed overload on API 33+
   * and the deprecated one below.
   */
  private fun usbDeviceFromIntent(intent: Intent): UsbDevice? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      intent.getParcelableExtra(
        UsbManager.EXTRA_DEVICE,
        UsbDevice::class.java,
      )
    } else {
      @Suppress("DEPRECATION")
      intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
    }

  /**
   * Init USB, claim interface, and run init sequence.
   *
   * @param onSuccess called with `deviceVersion` once the USB session is open.
   *   `deviceVersion` is parsed from the USB device version string; falls
   *   back to VID/PID when it can't be parsed.
   */
  fun initialize(onSuccess: (Int) -> Unit, onError: (String) -> Unit) {
    try {
      val dev = findDevice()
        ?: return onError("ScanPrint scanner not found (VID 0x1142 PID 0x0F1D)")
      this.device = dev
      // Permission is asynchronous: initialize returns at once, and the callbacks later run on the
      // permission wait thread.
      if (!usbManager.hasPermission(dev)) {
        requestPermission(dev) { granted ->
          if (!granted) {
            onError("USB permission denied for ScanPrint scanner")
            return@requestPermission
          }
          openAndInit(dev, onSuccess, onError)
        }
        return
      }
      openAndInit(dev, onSuccess, onError)
    } catch (e: Exception) {
      Log.e(TAG, "initialize failed", e)
      onError(e.message ?: "Failed to initialize scanner")
    }
  }

  private fun openAndInit(
    dev: UsbDevice,
    onSuccess: (Int) -> Unit,
    onError: (String) -> Unit,
  ) {
    try {
      openDevice(dev)
      // This resets acquisitionMode and devCode on every open, so values set through calibrate
      // before connecting do not survive.
      applyDllCvDefaults()
      runInitSequence()
      runIdleSettleAfterInit()
      // loaded and polling are set only after init and settle succeed. Any failure above releases
      // USB and reports through onError.
      loaded.set(true)
      pollingEnabled.set(true)
      startPollThread()
      val version = deviceVersionCode(dev)
      emitDebug(".Driver $DRIVER_VERSION")
      emitDebug(".USB scanner ${dev.deviceName}")
      onSuccess(version)
    } catch (e: Exception) {
      Log.e(TAG, "openAndInit failed", e)
      releaseUsb()
      onError(e.message ?: "Failed to open scanner")
    }
  }

  /**
   * Runs control/calibration step [step] with [param]. Returns false if
   * the step isn't recognized or fails.
   */
  fun calibrate(step: Int, param: Int): Boolean {
    return try {
      when (step) {
        ScannerConstants.CV_CAL_STOPSCAN -> {
          // Stop polling and wait for the poll thread to go idle.
          pollingEnabled.set(false)
          renderPausedPolling.set(false)
          // Waits up to 3 s for an in-flight delivery or command burst. Step 0 returns true even
          // if the wait times out.
          waitForPollIdle(3000)
          true
        }
        ScannerConstants.CV_CAL_CALIBRATE -> {
          true
        }
        ScannerConstants.CV_CAL_SET_RESO -> {
          // SET_RESO: acquisition mode
          acquisitionMode = param
          // The new mode is stored before re-init. Without a connection bulkWrite throws and the
          // step returns false, but the value stays set.
          runInitSequence()
          val cfg = expectedImageConfig()
          emitDebug(
            ".SET_RESO mode=$acquisitionMode " +
              "-> ${cfg.widthPx}px stride ${cfg.lineStrideBytes}"
          )
          true
        }
        ScannerConstants.CV_CAL_GET_RESO -> {
          true
        }
        ScannerConstants.CV_CAL_STARTSCAN -> {
          // Resume polling.
          pollingEnabled.set(true)
          // Starts a thread only when none is running. startPollThread is a no-op otherwise.
          if (pollThread == null || !pollThreadRunning.get()) startPollThread()
          true
        }
        ScannerConstants.CV_CAL_GET_DEV -> {
          true
        }
        ScannerConstants.CV_CAL_SET_DEV -> {
          // SET_DEV: device selection
          devCode = param
          runInitSequence()
          val cfg = expectedImageConfig()
          emitDebug(
            ".SET_DEV dev=$devCode " +
              "-> ${cfg.widthPx}px stride ${cfg.lineStrideBytes}"
          )
          true
        }
        ScannerConstants.CV_CAL_FORCESCAN, ScannerConstants.CV_CAL_FORCESCAN_STAY -> {
          // FORCESCAN
          runForceScanCycle()
          true
        }
        ScannerConstants.CV_CAL_SET_MOT -> {
          // Motor timing table in init (param: 0=off, otherwise on)
          sendMotorTable = (param != 0)
          // Re-init so the change takes effect on this session.
          if (connection != null) runInitSequence()
          emitDebug(".Motor timing table ${if (sendMotorTable) "ON" else "OFF"} (re-init)")
          true
        }
        ScannerConstants.CV_CAL_SET_CURRENT -> {
          // Override motor current. param = 0x00-0xFF value.
          motorCurrentOverride = param and 0xFF
          emitDebug(".Motor current = 0x" + (param and 0xFF).toString(16))
          true
        }
        ScannerConstants.CV_CAL_TERM -> {
          disconnect()
          true
        }
        ScannerConstants.CV_CAL_STATUS_ACTIVITY -> {
          true
        }
        ScannerConstants.CV_CAL_RECALIBRATE -> {
          // Reset calibration to defaults and re-send init sequence.
          calibration = CalibrationDefaults.create()
          if (connection != null) runInitSequence()
          true
        }
        ScannerConstants.CV_CAL_PRIME -> {
          // Set priming rounds count (0 = skip priming), clamped to 0..2.
          primingRounds = param.coerceIn(0, 2)
          emitDebug(".Priming rounds = $primingRounds")
          true
        }
        ScannerConstants.CV_CAL_SET_TAP -> {
          tapMode = param
          emitDebug(
            ".SET_TAP mode=$tapMode -> tap layout '${ImageUtils.tapLabel(tapMode)}' (applied next scan)"
          )
          true
        }
        ScannerConstants.CV_CAL_SET_DEBUG -> {
          // Enable/disable verbose debug logging.
          debugMode = (param != 0)
          // emitError is used because emitDebug is silent when debug mode is off, so turning it
          // off is still reported.
          emitError(ScannerConstants.CV_DEBUG, ".Debug mode ${if (debugMode) "ON" else "OFF"}", isDebug = true)
          true
        }
        else -> false
      }
    } catch (e: Exception) {
      Log.e(TAG, "calibrate step=$step failed", e)
      false
    }
  }

  fun rejectPaper() {
    Log.w(TAG, "rejectPaper: not implemented in protocol captures")
  }

  /** Shutdown scanner and release USB. */
  fun disconnect() {
    // Polling stops and the thread is joined before the shutdown write, so the two threads do not
    // share the pipes.
    pollingEnabled.set(false)
    renderPausedPolling.set(false)
    stopPollThread()
    try {
      if (connection != null) {
        // Shutdown is sent only while connected. A write failure is logged and the USB is still
        // released.
        bulkWrite(ScannerCommands.CONFIG_SHUTDOWN)
        Thread.sleep(ScannerConstants.COMMAND_BURST_PAUSE_MS)
      }
    } catch (e: Exception) {
      Log.w(TAG, "shutdown command failed", e)
    }
    releaseUsb()
    loaded.set(false)
    renderExecutor?.shutdownNow()
    renderExecutor = null
  }

  /**
   * Current runtime flags bitmask:
   * - bit0: loaded
   * - bit1: poll thread running
   * - bit3: polling disabled
   * - bit4: scanning or line ready
   * - bit5: scan delivery in progress
   * - bits 8-15: all set when paper is present
   * - bits 16-23: poll counter
   */
  fun getStatus(): Int {
    val s = lastStatus
    var flags = 0
    if (loaded.get()) flags = flags or ScannerConstants.SS_LOADED
    if (pollThreadRunning.get()) flags = flags or ScannerConstants.SS_THREAD
    if (!pollingEnabled.get()) flags = flags or ScannerConstants.SS_STOPPED
    if (s.isScanning || s.isLineReady) flags = flags or ScannerConstants.SS_SCANNING
    if (inCallback.get()) flags = flags or ScannerConstants.SS_CALLBACK
    // Paper sets all eight bits 8-15. For example, loaded + poll thread + paper with poll counter
    // 5 gives 0x0005FF03.
    if (s.isPaperPresent) flags = flags or ScannerConstants.SS_PAPER // bits 8-15: paper present
    // Only the low 8 bits are kept, so the counter wraps every 256 polls.
    flags = flags or ((pollCounter.get() and 0xFF) shl 16) // bits 16-23: poll counter
    return flags
  }

  /** Latest status snapshot. */
  fun getLastScannerStatus(): ScannerStatus = lastStatus

  /** Returns the calibration status string. */
  fun getCalibrationStatus(): String = calibration.calibrationStatus()

  // --- Calibration ---

  private fun loadCalibration(): CalibrationData =
    CalibrationDefaults.create()

  // --- USB lifecycle ---

  /** Explicit intent so the permission broadcast only reaches this app. */
  private fun buildUsbPermissionIntent(): Intent =
    Intent(ACTION_USB_PERMISSION).apply { `package` = context.packageName }

  private fun buildUsbPermissionPendingIntent(dev: UsbDevice): PendingIntent {
    // API 31+ requires a mutability flag. It must be FLAG_MUTABLE: the system fills in
    // EXTRA_PERMISSION_GRANTED, which an immutable intent drops. The deviceId request code keeps
    // intents for different devices apart.
    val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
    return PendingIntent.getBroadcast(
      context,
      dev.deviceId,
      buildUsbPermissionIntent(),
      flags,
    )
  }

  private fun findDevice(): UsbDevice? =
    usbManager.deviceList.values
      .firstOrNull { isOurDevice(it) }

  /** Parse the USB device version into an Int, e.g. "34.92" → 3492. */
  private fun deviceVersionCode(dev: UsbDevice): Int {
    // Dots are stripped before parsing, so "34.92" gives 3492 and "1.2.3" gives 123. A null or
    // non-numeric version falls back to VID/PID.
    val v = dev.version?.replace(".", "")?.toIntOrNull()
    if (v != null) return v
    // Parsed as (vendorId shl 16) or productId. For this device that is 0x11420F1D = 289541917.
    return dev.vendorId shl 16 or dev.productId
  }

  private var permissionReceiver: BroadcastReceiver? = null

  private fun requestPermission(dev: UsbDevice, callback: (Boolean) -> Unit) {
    // The result arrives on a new background thread after the broadcast or after 30 s. A timeout
    // reports false, so the callback never runs on the caller's thread.
    val latch = CountDownLatch(1)
    val result = AtomicReference<Boolean?>(null)
    val receiver =
      object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
          // Ignores any broadcast other than the permission reply.
          if (intent?.action != ACTION_USB_PERMISSION) return
          val granted =
            intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
          result.set(granted)
          latch.countDown()
          try {
            context.unregisterReceiver(this)
          } catch (_: Exception) {
            // Receiver may already have been torn down; safe to ignore.
          }
          permissionReceiver = null
        }
      }
    permissionReceiver = receiver
    val filter = IntentFilter(ACTION_USB_PERMISSION)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      context.registerReceiver(
        receiver,
        filter,
        Context.RECEIVER_NOT_EXPORTED,
      )
    } else {
      @Suppress("UnspecifiedRegisterReceiverFlag")
      context.registerReceiver(receiver, filter)
    }
    val pi = buildUsbPermissionPendingIntent(dev)
    usbManager.requestPermission(dev, pi)
    Thread {
      val ok = latch.await(30, TimeUnit.SECONDS)
      // An unanswered request drops its receiver, as an answered one does in onReceive.
      if (!ok) {
        try {
          context.unregisterReceiver(receiver)
        } catch (_: Exception) {
        }
        permissionReceiver = null
      }
      callback((result.get() == true) && ok)
    }.start()
  }

  private fun openDevice(dev: UsbDevice) {
    val usbConn =
      usbManager.openDevice(dev) ?: throw IOException("Failed to open USB device")
    this.connection = usbConn
    // Picks the first interface with at least two endpoints and falls back to interface 0.
    // Claiming is forced, detaching any kernel driver.
    val iface =
      (0 until dev.interfaceCount).map { dev.getInterface(it) }.firstOrNull {
        it.endpointCount >= 2
      } ?: dev.getInterface(0)
    if (!usbConn.claimInterface(iface, true)) {
      throw IOException("Failed to claim USB interface")
    }
    usbInterface = iface

    var out: UsbEndpoint? = null
    var dataIn: UsbEndpoint? = null
    var statusIn: UsbEndpoint? = null
    val found = mutableListOf<String>()
    for (i in 0 until iface.endpointCount) {
      val ep = iface.getEndpoint(i)
      found.add("0x%02x".format(ep.address))
      // The list above records every endpoint for the error message, but only bulk endpoints can
      // be assigned.
      if (ep.type != UsbConstants.USB_ENDPOINT_XFER_BULK) continue
      when (ep.address) {
        ScannerConstants.EP_OUT -> out = ep
        ScannerConstants.EP_DATA_IN -> dataIn = ep
        ScannerConstants.EP_STATUS_IN -> statusIn = ep
      }
    }
    // All three endpoints are required. A missing one throws, and openAndInit then releases the
    // connection.
    epOut = out ?: throw IOException("Bulk OUT 0x01 not found (endpoints: $found)")
    epDataIn = dataIn ?: throw IOException("Bulk data IN 0x81 not found (endpoints: $found)")
    epStatusIn = statusIn ?: throw IOException("Bulk status IN 0x82 not found (endpoints: $found)")
  }

  private fun releaseUsb() {
    try {
      // A permission request still pending is dropped along with the connection.
      permissionReceiver?.let { context.unregisterReceiver(it) }
    } catch (_: Exception) {
    }
    permissionReceiver = null

    val conn = connection
    val iface = usbInterface
    if (conn != null && iface != null) {
      try {
        conn.releaseInterface(iface)
      } catch (_: Exception) {
      }
    }
    conn?.close()
    connection = null
    usbInterface = null
    epOut = null
    epStatusIn = null
    epDataIn = null
    device = null
  }

  // --- USB protocol ---

  /** Reload calibration and replay the init sequence. */
  private fun runInitSequence() = synchronized(usbLock) {
    // Every init replaces calibration with fresh defaults, discarding the previous object.
    calibration = loadCalibration()
    bulkWrite(byteArrayOf(ScannerCommands.INIT))
    pollStatusOnce()
    for (packet in InitSequenceBuilder.buildInitSequence(calibration, sendMotorTable)) {
      bulkWrite(packet)
      // Packets of 100 bytes or more are followed by a 20 ms pause before the next write.
      if (packet.size >= ScannerConstants.INIT_DELAY_AFTER_LARGE_PACKET_BYTES)
        Thread.sleep(ScannerConstants.INIT_COMMAND_DELAY_MS)
    }
    Thread.sleep(ScannerConstants.INIT_COMMAND_DELAY_MS)
    // Reset the poll thread's local state after init.
    pollStateReset.set(true)
  }

  /** Runs [block] with the poll thread kept off the USB pipes, then settles. */
  private fun runCommandBurst(block: () -> Unit) {
    commandBurst.set(true)
    try {
      // The lock waits out a status exchange the poll thread has already begun.
      synchronized(usbLock) {
        block()
        // The settle delay runs before commandBurst is cleared, so the poll thread stays off the
        // pipes for it. The finally clears the flag even if the block throws.
        Thread.sleep(ScannerConstants.COMMAND_BURST_PAUSE_MS)
      }
    } finally {
      commandBurst.set(false)
    }
  }

  private fun runMotorLightCisSequence() {
    bulkWrite(ScannerCommands.MOTOR_ENABLE)
    bulkWrite(ScannerCommands.setMotorCurrent(motorCurrentOverride ?: calibration.motorCurrent))
    bulkWrite(ScannerCommands.LIGHT_CH1_OFF)
    bulkWrite(ScannerCommands.CIS_REG_WRITE_04)
    bulkWrite(ScannerCommands.CIS_REG_WRITE_44)
    bulkWrite(ScannerCommands.CIS_REG_WRITE_84)
    bulkWrite(ScannerCommands.LIGHT_CH1_ON)
    bulkWrite(ScannerCommands.LIGHT_CH2_ON)
    bulkWrite(ScannerCommands.START_SCAN)
  }

  private fun isRunning(): Boolean =
    pollThreadRunning.get() && pollingEnabled.get() && connection != null

  private fun runIdleSettleAfterInit() {
    // At most 16 polls, 155 ms apart (about 2.5 s). A failed status read ends the wait early
    // without an ACK.
    for (i in 0 until ScannerConstants.IDLE_SETTLE_MAX_POLLS) {
      val st = pollStatusOnce() ?: break
      if (st.state == 0 && st.flags == 0) {
        bulkWrite(ScannerCommands.STATUS_ACK)
        emitDebug(".Init ready state=0 flags=0 (poll $i)")
        return
      }
      if (st.isIdle) {
        bulkWrite(ScannerCommands.STATUS_ACK)
        emitDebug(".Init idle state=3 (poll $i)")
        return
      }
      Thread.sleep(ScannerConstants.POLL_INTERVAL_MS)
    }
    emitDebug(".Init settle finished (last raw=${lastStatus.rawHex()})")
  }

  private fun pollStatusOnce(): ScannerStatus? {
    // Each poll writes the one-byte request and needs exactly 16 bytes back. Only a complete read
    // updates lastStatus and the counter.
    bulkWrite(byteArrayOf(ScannerCommands.POLL_STATUS))
    val data = readExact(STATUS_READ_SIZE) ?: return null
    val st = ScannerStatus(data)
    lastStatus = st
    pollCounter.incrementAndGet()
    return st
  }

  /** One priming arm cycle: motor/light/CIS setup, ARM, one line handshake. */
  private fun runArmCycle() {
    runMotorLightCisSequence()
    bulkWrite(ScannerCommands.ARM_ACQUISITION)
    pollStatusOnce()
    bulkWrite(ScannerCommands.REQUEST_LINE)
    val handshake = readPrimingLine()
    bulkWrite(ScannerCommands.END_LINE)
    emitDebug(".Arm handshake $handshake bytes")
  }

  /**
   * Reads and discards data-IN bytes for up to 1 s, stopping after 16 KiB
   * or once no data has arrived for 30 ms. Returns the discarded count.
   */
  private fun readPrimingLine(): Int {
    var discarded = 0
    var idleSince = System.currentTimeMillis()
    val deadline = System.currentTimeMillis() + ScannerConstants.PRIMING_READ_MAX_MS
    // Also ends when polling stops. Each empty read can wait up to 50 ms, so one empty read
    // usually already exceeds the 30 ms idle window.
    while (System.currentTimeMillis() < deadline && isRunning()) {
      val chunk = readBulkChunk(ScannerConstants.STREAM_READ_TIMEOUT_MS)
      if (chunk != null && chunk.isNotEmpty()) {
        discarded += chunk.size
        idleSince = System.currentTimeMillis()
        if (discarded >= ScannerConstants.PRIMING_READ_MAX_BYTES) break
      } else if (System.currentTimeMillis() - idleSince >= ScannerConstants.PRIMING_READ_IDLE_MS) {
        break
      }
    }
    return discarded
  }

  /// Poll status until [predicate] matches or 2 s pass. Bounded by both
  /// a time budget and a hard poll cap.
  private fun pollUntil(
    predicate: (ScannerStatus) -> Boolean,
  ): ScannerStatus? {
    val deadline = System.currentTimeMillis() + ScannerConstants.TRANSITION_MAX_BUDGET_MS
    var polls = 0
    var lastLogged = ""
    // Returns null when polling stops, a status read fails, or both the 1000-poll cap and the 2 s
    // deadline are hit without a match.
    while (polls < ScannerConstants.TRIGGER_WAIT_MAX_POLLS && System.currentTimeMillis() < deadline) {
      if (!isRunning()) return null
      val st = pollStatusOnce() ?: return null
      val key = "${st.state}/${st.flags}/${st.subState}"
      if (key != lastLogged) {
        lastLogged = key
        emitDebug(".  status $key line=${st.lineCounter} (${st.rawHex()})")
      }
      if (predicate(st)) return st
      polls++
      Thread.sleep(ScannerConstants.TRANSITION_POLL_SLEEP_MS)
    }
    return null
  }

  /// Run one trigger cycle: wait for subState 4, send trigger (0x23),
  /// drain the data endpoint, then wait for subState 0.
  /// Returns false if subState 4 was not reached.
  private fun runTriggerRound(): Boolean {
    if (pollUntil { it.subState == 4 } == null) {
      emitDebug(".Trigger timeout (last=${lastStatus.rawHex()})")
      return false
    }

    bulkWrite(byteArrayOf(ScannerCommands.LINE_TRIGGER))
    val drained = readPrimingLine()
    emitDebug(".Trigger read $drained bytes")

    // The result of this wait is ignored. Only reaching subState 4 decides the round's success.
    pollUntil { it.subState == 0 }

    return true
  }

  /** Re-arm light/CIS and start auto line streaming after priming. */
  private fun runStreamingArm() {
    bulkWrite(ScannerCommands.LIGHT_CH1_OFF)
    bulkWrite(ScannerCommands.CIS_REG_WRITE_04)
    bulkWrite(ScannerCommands.CIS_REG_WRITE_44)
    bulkWrite(ScannerCommands.CIS_REG_WRITE_84)
    bulkWrite(ScannerCommands.LIGHT_CH1_ON)
    bulkWrite(ScannerCommands.LIGHT_CH2_ON)
    bulkWrite(ScannerCommands.START_SCAN)
    bulkWrite(ScannerCommands.CONFIG_WRITE_SCAN_ACTIVE)
    bulkWrite(ScannerCommands.ARM_ACQUISITION_EXTENDED)
    pollStatusOnce()
    bulkWrite(ScannerCommands.REQUEST_LINE_AUTO)
  }

  /// Read the scan image via async bulk IN requests on epDataIn (0x81),
  /// polling status every 15 ms. Stops on scan complete, paper gone for
  /// 150 ms, the 6000-line cap, 2 s without data, or a 30 s overall deadline.
  private fun drainStreamingData(): ByteArray {
    val conn = connection ?: return ByteArray(0)
    val ep = epDataIn ?: return ByteArray(0)
    val out = ByteArrayOutputStream()
    // Byte cap for the 6000-line limit. With a 1000-byte stride this is 6,000,000 bytes. It is
    // checked only between completions, so the result can exceed it by up to one request's worth.
    val maxBytes = ScannerConstants.MAX_SCAN_LINES.toLong() * expectedImageConfig().lineStrideBytes
    val deadline = System.currentTimeMillis() + ScannerConstants.STREAM_TOTAL_TIMEOUT_MS
    var lastDataAt = System.currentTimeMillis()
    var lastPollAt = 0L
    var paperSeen = false
    var paperGoneSince = 0L
    var cleanStop = false
    val requests = ArrayList<UsbRequest>()
    try {
      repeat(ScannerConstants.STREAM_BUFFER_COUNT) {
        val req = UsbRequest()
        if (!req.initialize(conn, ep)) {
          req.close()
        } else {
          // Four requests of 256 KiB each stay queued, so the data endpoint always has a pending
          // buffer while status is polled. If none can be queued, the scan yields an empty image.
          val bb = ByteBuffer.allocateDirect(ScannerConstants.STREAM_BUFFER_BYTES)
          req.clientData = bb
          if (!req.queue(bb)) {
            req.close()
          } else {
            requests.add(req)
          }
        }
      }
      if (requests.isEmpty()) {
        emitDebug(".Stream async init failed — no requests queued")
        return ByteArray(0)
      }
      while (true) {
        if (System.currentTimeMillis() >= deadline || !isRunning()) break
        // A timeout becomes null so the loop still reaches the status poll and the stop checks
        // even when no data arrives.
        val done = try {
          conn.requestWait(ScannerConstants.STREAM_REQUEST_WAIT_MS)
        } catch (e: TimeoutException) {
          null
        }
        if (done != null) {
          val bb = done.clientData as? ByteBuffer
          if (bb != null) {
            // The received byte count is read from the buffer position. The buffer is rewound to
            // copy out exactly n bytes, then cleared and re-queued on the same request.
            val n = bb.position()
            if (n > 0) {
              val tmp = ByteArray(n)
              bb.rewind()
              bb.get(tmp)
              out.write(tmp)
              lastDataAt = System.currentTimeMillis()
            }
            bb.clear()
            if (!done.queue(bb)) {
              emitDebug(".Stream re-queue failed after ${out.size()} bytes")
              break
            }
          }
        }
        if (out.size() >= maxBytes) {
          emitDebug(".Stream hit 6000-line cap (${out.size()} bytes) — scanner may not be feeding paper")
          break
        }
        val now = System.currentTimeMillis()
        // Status goes over endpoint 0x82 and image data over 0x81, so polling every 15 ms does not
        // take bytes from the image stream.
        if (now - lastPollAt >= ScannerConstants.STREAM_POLL_INTERVAL_MS) {
          lastPollAt = now
          val status = pollStatusOnce()
          if (status != null) {
            if (status.isScanComplete) {
              emitDebug(".Scan complete st1/sub5 line=${status.lineCounter} after ${out.size()} bytes")
              cleanStop = true
              break
            }
            if (status.isPaperPresent) {
              paperSeen = true
              paperGoneSince = 0L
            } else if (paperSeen) {
              if (paperGoneSince == 0L) paperGoneSince = now
              if (now - paperGoneSince >= ScannerConstants.PAPER_OUT_DEBOUNCE_MS) {
                emitDebug(".Paper out after ${out.size()} bytes (line=${status.lineCounter}) — stopping")
                cleanStop = true
                break
              }
            }
          }
        }
        // Measured from the last non-empty completion, or from stream start if nothing arrived, so
        // a stream that never delivers ends after about 2 s.
        if (now - lastDataAt > ScannerConstants.STREAM_DATA_TIMEOUT_MS) {
          emitDebug(".Stream data timeout after ${out.size()} bytes (last=${lastStatus.rawHex()})")
          break
        }
      }
    } finally {
      // Runs on every exit path, including the early empty return and exceptions, so no queued
      // request outlives this call.
      teardownStreamRequests(conn, requests)
    }
    // Trailing bytes are drained only after a scan-complete or paper-out stop. The timeout, cap
    // and stop paths return without draining.
    if (cleanStop) flushDataEpToIdle()
    return out.toByteArray()
  }

  /** Cancel, reap (up to 500 ms) and close the queued stream requests. */
  private fun teardownStreamRequests(conn: UsbDeviceConnection, requests: List<UsbRequest>) {
    if (requests.isEmpty()) return
    for (req in requests) {
      try {
        req.cancel()
      } catch (_: Exception) {
      }
    }
    val deadline = System.currentTimeMillis() + ScannerConstants.STREAM_REAP_TIMEOUT_MS
    var reaped = 0
    // Reaps at most one completion per request, stopping at the 500 ms deadline, at the first
    // empty wait, or on any error. The requests are closed afterwards whether or not all were
    // reaped.
    while (reaped < requests.size && System.currentTimeMillis() < deadline) {
      val done = try {
        conn.requestWait(ScannerConstants.STREAM_REQUEST_WAIT_MS)
      } catch (e: TimeoutException) {
        null
      } catch (e: Exception) {
        break
      }
      if (done == null) break
      reaped++
    }
    for (req in requests) {
      try {
        req.close()
      } catch (_: Exception) {
      }
    }
  }

  /** Discard trailing data-IN bytes until the endpoint is idle for 150 ms. */
  private fun flushDataEpToIdle() {
    var discarded = 0L
    var idleSince = System.currentTimeMillis()
    val deadline = System.currentTimeMillis() + 30000L
    while (System.currentTimeMillis() < deadline && connection != null) {
      val chunk = readBulkChunk(ScannerConstants.STREAM_READ_TIMEOUT_MS)
      if (chunk != null && chunk.isNotEmpty()) {
        discarded += chunk.size
        idleSince = System.currentTimeMillis()
        continue
      }
      if (System.currentTimeMillis() - idleSince >= 150L) break
    }
    if (discarded > 0L) {
      emitDebug(".Flushed $discarded trailing bytes")
    }
  }

  /** Full arm for streaming when no priming rounds ran. */
  private fun armForStreaming() {
    runMotorLightCisSequence()
    bulkWrite(ScannerCommands.CONFIG_WRITE_SCAN_ACTIVE)
    bulkWrite(ScannerCommands.ARM_ACQUISITION_EXTENDED)
    pollStatusOnce()
    bulkWrite(ScannerCommands.REQUEST_LINE_AUTO)
  }

  private fun runScanSession() {
    emitDebug(".Scan session start (${lastStatus.rawHex()})")
    runCommandBurst {
      // With primingRounds = 0 the range 1..0 is empty, so no priming happens and the full arm
      // below is used.
      for (round in 1..primingRounds) {
        if (!isRunning()) return@runCommandBurst
        runArmCycle()
        // A failed priming round resets the scanner only if polling is still active, then ends the
        // session without streaming.
        if (!runTriggerRound()) {
          emitDebug(".Scan aborted in priming round $round — between-scan reset")
          if (isRunning()) runBetweenScanReset()
          return@runCommandBurst
        }
        Thread.sleep(ScannerConstants.COMMAND_BURST_PAUSE_MS)
      }
      if (!isRunning()) return@runCommandBurst
      // After priming, the motor setup has already been sent, so only light/CIS are re-armed.
      // Without priming, the full motor/light/CIS sequence is needed.
      if (primingRounds > 0) {
        runStreamingArm()
      } else {
        armForStreaming()
      }
      val image = drainStreamingData()
      // If polling stopped during the drain, END_LINE, delivery and the between-scan reset are all
      // skipped.
      if (!isRunning()) return@runCommandBurst
      bulkWrite(ScannerCommands.END_LINE)
      val stride = expectedImageConfig().lineStrideBytes
      // Drops a partial last line. For example, 10,050 bytes at stride 1000 gives trim 50 and
      // height 10. Height is also capped at 6000 lines.
      val trim = image.size % stride
      val height = ((image.size - trim) / stride).coerceAtMost(ScannerConstants.MAX_SCAN_LINES)
      if (debugMode) {
        if (dumpRawScan) dumpRaw(image)
        val analysis = RawAnalysis.analyze(image)
        if (analysis.bestStride > 0 && analysis.bestStride != stride) {
          emitDebug(".WARN wire stride ${analysis.bestStride} != expected $stride for dev=$devCode")
        }
        if (trim != 0) {
          emitDebug(".Trimmed $trim trailing bytes (partial line)")
        }
        emitDebug(".Scan stream ${image.size} bytes -> $height lines @ stride $stride (${analysis.summary})")
      }
      if (height > 0) {
        val payload = if (trim == 0) image else image.copyOf(height * stride)
        deliverScan(payload, height, stride)
      }
      // deliverScan only queues rendering, so this reset runs while the image may still be
      // decoding on the render thread.
      runBetweenScanReset()
    }
  }

  /** Wait for the scanner to leave post-scan, then reset it for the next scan. */
  private fun runBetweenScanReset() {
    // Waits up to 16 polls (about 2.5 s) through post-scan, leaving early on idle or state 3. The
    // ACK/shutdown/motor sequence below is sent even if the loop ran out or a read failed.
    for (i in 0 until ScannerConstants.IDLE_SETTLE_MAX_POLLS) {
      val status = pollStatusOnce() ?: break
      if (status.isPostScan) {
        Thread.sleep(ScannerConstants.POLL_INTERVAL_MS)
      } else {
        if (status.isIdle || status.state == 3) break
        Thread.sleep(ScannerConstants.POLL_INTERVAL_MS)
      }
    }
    bulkWrite(ScannerCommands.STATUS_ACK)
    bulkWrite(ScannerCommands.CONFIG_SHUTDOWN)
    bulkWrite(ScannerCommands.STATUS_ACK)
    bulkWrite(ScannerCommands.CONFIG_MOTOR)
    bulkWrite(ScannerCommands.STATUS_ACK)
    emitDebug(".Between-scan reset done")
  }

  private fun runForceScanCycle() {
    runCommandBurst {
      bulkWrite(ScannerCommands.STATUS_ACK)
      runMotorLightCisSequence()
      bulkWrite(ScannerCommands.ARM_ACQUISITION)
    }
    emitDebug(".FORCESCAN burst sent")
  }

  @Volatile
  private var renderExecutor: ExecutorService? = null
  /**
   * Recreated lazily after disconnect shuts it down. A single thread means scans render one at a
   * time, in order.
   */
  private fun renderExecutor(): ExecutorService {
    var ex = renderExecutor
    if (ex == null || ex.isShutdown) {
      ex = Executors.newSingleThreadExecutor { r ->
        Thread(r, "ScanPrint-Render").apply { isDaemon = true }
      }
      renderExecutor = ex
    }
    return ex
  }

  private fun emitStatusPoll(st: ScannerStatus) {
    onEvent(ScannerEvent.StatusPoll(
      getStatus(),
      st.state,
      st.flags,
      st.subState,
      st.statusByte2,
      st.lineCounter,
      st.pollSeq,
      st.rawHex(),
      calibration.calibrationStatus()
    ))
  }

  private fun startPollThread() {
    // getAndSet makes this a no-op while a thread is already running, so at most one poll thread
    // exists.
    if (pollThreadRunning.getAndSet(true)) return
    pollThread = Thread(
      {
        pollLoop()
      },
      "ScanPrintPoll"
    ).also { it.start() }
  }

  private fun stopPollThread() {
    pollThreadRunning.set(false)
    // The interrupt wakes the loop's sleeps so it exits promptly. The join waits at most 2 s, and
    // the reference is dropped either way.
    pollThread?.interrupt()
    try {
      pollThread?.join(2000)
    } catch (_: InterruptedException) {
    }
    pollThread = null
  }

  /// Block until the poll thread is stopped or neither a scan delivery nor
  /// a command burst is in progress, at most [timeoutMs].
  private fun waitForPollIdle(timeoutMs: Long) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < deadline) {
      // Returns at once if no poll thread runs. If the deadline passes, it returns silently
      // without any error.
      if (!pollThreadRunning.get()) return
      if (!inCallback.get() && !commandBurst.get()) return
      Thread.sleep(50)
    }
  }

  private fun pollLoop() {
    var statusDebugCounter = 0
    // Cleared when paper is no longer present or after init.
    var paperHandled = false
    while (pollThreadRunning.get()) {
      try {
        // The thread stays alive while polling is disabled or USB is closed, and resumes without
        // being restarted.
        if (!pollingEnabled.get() || connection == null) {
          Thread.sleep(ScannerConstants.POLL_INTERVAL_MS)
          continue
        }
        if (inCallback.get() || commandBurst.get()) {
          // Skip poll while a scan delivery or command burst is running.
          Thread.sleep(50)
          continue
        }
        // Consumed once per init, so counters reset exactly once after each runInitSequence.
        if (pollStateReset.compareAndSet(true, false)) {
          statusDebugCounter = 0
          paperHandled = false
        }

        val st = synchronized(usbLock) { pollStatusOnce() }
        if (st == null) {
          // Status read failed; wait one poll interval and retry.
          Thread.sleep(ScannerConstants.POLL_INTERVAL_MS)
          continue
        }

        onEvent(ScannerEvent.StatusUpdate(st))

        // Throttled debug dump (every 8 polls)
        statusDebugCounter++
        if (debugMode && statusDebugCounter >= ScannerConstants.STATUS_DEBUG_POLL_INTERVAL) {
          statusDebugCounter = 0
          emitStatusPoll(st)
        }

        // A scan starts only on a paper-detect status while paperHandled is clear. Paper that
        // stays in place therefore triggers one scan, and a new scan needs the paper to be gone
        // for at least one poll.
        if (!st.isPaperPresent) {
          paperHandled = false
        } else if (st.isPaperDetect && !paperHandled) {
          paperHandled = true
          // The scan runs on the poll thread itself, so no status polls or StatusUpdate events
          // happen until it returns.
          runScanSession()
        } else if (st.isAtRest) {
          // Paper present but scanner at rest: acknowledge the status.
          synchronized(usbLock) { bulkWrite(ScannerCommands.STATUS_ACK) }
        }

        Thread.sleep(ScannerConstants.POLL_INTERVAL_MS)
      } catch (e: InterruptedException) {
        // Normal shutdown via stopPollThread().
        break
      } catch (e: Exception) {
        // Transient USB errors: log, surface an Error event and keep
        // polling. Only leave the thread if the scanner is no longer running.
        if (!isRunning()) break
        Log.e(TAG, "poll loop error", e)
        emitError(
          ScannerConstants.CV_PIPE_BROKEN,
          ".USB Transfer — check cables, scanner powered",
          true
        )
        try {
          Thread.sleep(ScannerConstants.POLL_INTERVAL_MS)
        } catch (_: InterruptedException) {
          break
        }
      }
    }
    // Cleared on every exit so startPollThread can start a fresh thread later.
    pollThreadRunning.set(false)
  }

  /// Decode + render on the render executor, off the poll thread.
  private fun deliverScan(buffer: ByteArray, height: Int, wireStride: Int) {
    renderExecutor().execute {
      deliverScanWork(buffer, height, wireStride)
    }
  }

  private fun deliverScanWork(buffer: ByteArray, height: Int, wireStride: Int) {
    // Pause polling for the whole decode + render + event window.
    inCallback.set(true)
    renderPausedPolling.set(pollingEnabled.getAndSet(false))
    try {
      val decodeConfig = ImageUtils.decodeConfigForStride(wireStride)
      if (debugMode) {
        val expected = expectedImageConfig()
        if (wireStride != expected.lineStrideBytes) {
          emitDebug(".WARN decode stride $wireStride != expected ${expected.lineStrideBytes} for dev=$devCode")
        }
        val analysis = RawAnalysis.analyze(buffer)
        emitDebug(".RawAnalysis ${analysis.summary}")
        if (analysis.distinctRowPct < 80) {
          emitDebug(".WARN low row motion (${analysis.distinctRowPct}%) — motor may not be feeding")
        }
      }
      val t0 = System.nanoTime()
      val r = ImageUtils.renderMonoSlip(buffer, decodeConfig, height, tapMode)
      val renderMs = (System.nanoTime() - t0) / 1000000
      if (debugMode) {
        emitDebug(".Render ${renderMs}ms ${r.width}x${r.height} ${r.mimeType} b64=${r.base64.length} chars")
      }
      emitDebug(
        ".Rendered slip ${r.width}x${r.height} (${r.mimeType}, tap '${ImageUtils.tapLabel(tapMode)}') " +
          "from ${decodeConfig.widthPx}x$height @ stride $wireStride"
      )
      onEvent(ScannerEvent.ScanComplete(
        r.base64,
        r.mimeType,
        r.dataUrl,
        r.width,
        r.height,
        1,
        1
      ))
    } catch (e: Exception) {
      Log.e(TAG, "deliverScan failed", e)
      emitError(ScannerConstants.CV_SCAN_ABORTED, "Scan image decode failed: ${e.message}", false)
    } finally {
      inCallback.set(false)
      if (renderPausedPolling.getAndSet(false)) pollingEnabled.set(true)
    }
  }

  private fun bulkWrite(data: ByteArray) {
    val conn = connection ?: throw IOException("USB not connected")
    val ep = epOut ?: throw IOException("OUT endpoint missing")
    var offset = 0
    while (offset < data.size) {
      // Each chunk may block up to 5 s. A zero-byte write throws instead of looping forever on the
      // same offset.
      val sent = conn.bulkTransfer(ep, data, offset, data.size - offset, ScannerConstants.BULK_TIMEOUT_MS.toInt())
      if (sent < 0) throw IOException("bulkTransfer OUT failed: $sent")
      if (sent == 0) throw IOException("bulkTransfer OUT wrote 0 bytes")
      offset += sent
    }
  }

  /** Read exactly `length` bytes from EP 0x82 (status). */
  private fun readExact(length: Int): ByteArray? {
    val conn = connection ?: return null
    val ep = epStatusIn ?: return null
    val buf = ByteArray(length)
    var offset = 0
    val deadline = System.currentTimeMillis() + ScannerConstants.BULK_TIMEOUT_MS
    // Zero-length reads are retried every 10 ms until 5 s pass. An error or a short total returns
    // null, never a partial buffer.
    while (offset < length && System.currentTimeMillis() < deadline) {
      val n = conn.bulkTransfer(ep, buf, offset, length - offset, ScannerConstants.BULK_TIMEOUT_MS.toInt())
      if (n < 0) return null
      if (n == 0) {
        Thread.sleep(10)
        continue
      }
      offset += n
    }
    return if (offset >= length) buf else null
  }

  /**
   * Single bulkTransfer on EP 0x81. Returns up to 512 bytes, or null on
   * timeout/error.
   */
  private fun readBulkChunk(timeoutMs: Int = ScannerConstants.BULK_TIMEOUT_MS.toInt()): ByteArray? {
    val conn = connection ?: return null
    val ep = epDataIn ?: return null
    val buf = ByteArray(IMAGE_READ_CHUNK)
    val n = conn.bulkTransfer(ep, buf, buf.size, timeoutMs)
    // Timeout and error both map to null. A successful read is trimmed to the bytes actually
    // received.
    if (n <= 0) return null
    return buf.copyOf(n)
  }

  private fun dumpRaw(buf: ByteArray) {
    try {
      val dir = context.getExternalFilesDir(null) ?: context.cacheDir
      // Files are named by millisecond timestamp, so each dump gets its own file.
      val file = File(dir, "scanprint_raw_${System.currentTimeMillis()}.bin")
      file.writeBytes(buf)
      emitDebug(".Raw dump ${buf.size} bytes -> ${file.absolutePath}")
      emitDebug(".  adb pull ${file.absolutePath}")
    } catch (e: Exception) {
      emitDebug(".Raw dump failed: ${e.message}")
    }
  }

  /// Emit an error event; always fires regardless of debugMode.
  private fun emitError(errorCode: Int, message: String, isDebug: Boolean) {
    onEvent(ScannerEvent.Error(errorCode, message, isDebug))
  }

  /// Emit debug-channel diagnostics. Only fires when debugMode is true.
  private fun emitDebug(message: String) {
    // With debug mode off, all debug-channel messages are dropped.
    if (!debugMode) {
      return
    }
    onEvent(ScannerEvent.Error(ScannerConstants.CV_DEBUG, message, true))
  }
}
