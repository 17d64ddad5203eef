/*
 * Wraps Star printer discovery and a single open printer connection behind suspend functions that
 * run on the IO dispatcher. discover starts a discovery manager, gathers printers from its
 * callbacks into a locked list, and waits for the finished callback under a timeout. connect
 * closes any earlier printer before opening and storing a new one. That stored printer is the
 * shared state read by getStatus, print and the current-printer queries, which throw or return
 * null until a connect succeeds. cleanup stops discovery and drops the printer without waiting for
 * it to close.
 */
package com.cyleto.capacitor.starxpand

import android.content.Context
import android.util.Log

import com.getcapacitor.JSObject
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarConnectionSettings
import com.starmicronics.stario10.StarDeviceDiscoveryManager
import com.starmicronics.stario10.StarDeviceDiscoveryManagerFactory
import com.starmicronics.stario10.StarPrinter

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class StarXpandPrinterManager(private val context: Context) {

  companion object {
    private const val TAG = "StarXpandPrinterManager"
  }

  private var discoveryManager: StarDeviceDiscoveryManager? = null
  private var printer: StarPrinter? = null

  suspend fun discover(interfaceTypes: List<InterfaceType>, discoveryTimeMs: Int): List<StarPrinter> = withContext(Dispatchers.IO) {
    val found = mutableListOf<StarPrinter>()
    val completion = CompletableDeferred<Unit>()

    // Stops a discovery left running by an earlier call before a new manager replaces it.
    discoveryManager?.stopDiscovery()

    val manager = StarDeviceDiscoveryManagerFactory.create(interfaceTypes, context)
    manager.discoveryTime = discoveryTimeMs
    manager.callback = object : StarDeviceDiscoveryManager.Callback {
      override fun onPrinterFound(printer: StarPrinter) {
        // The list is locked here and wherever it is read, so callback writes and the final copy
        // never interleave.
        synchronized(found) {
          found.add(printer)
        }
        Log.d(
          TAG,
          "onPrinterFound identifier=${printer.connectionSettings.identifier} interface=${printer.connectionSettings.interfaceType}"
        )
      }

      override fun onDiscoveryFinished() {
        Log.d(TAG, "onDiscoveryFinished")
        // Repeat finish callbacks are ignored once the deferred has completed.
        if (!completion.isCompleted) {
          completion.complete(Unit)
        }
      }
    }

    discoveryManager = manager
    Log.d(TAG, "discover start interfaceTypes=$interfaceTypes discoveryTimeMs=$discoveryTimeMs")
    try {
      // With discoveryTimeMs = 10000, the await below gives up after 12500 ms.
      manager.startDiscovery()
      // Extra time beyond the discovery window for the finished callback to arrive
      withTimeout(discoveryTimeMs + 2_500L) { completion.await() }
      // Returns a copy taken under the lock, so later callbacks cannot change the result.
      synchronized(found) {
        Log.d(TAG, "discover finished count=${found.size}")
        found.toList()
      }
    } catch (error: TimeoutCancellationException) {
      synchronized(found) {
        Log.w(TAG, "discover timeout count=${found.size}", error)
      }
      // On timeout the printers found so far are not returned; the exception propagates.
      throw error
    } catch (error: Exception) {
      Log.e(TAG, "discover error", error)
      throw error
    } finally {
      try {
        manager.stopDiscovery()
      } catch (_: Exception) {
      }
      // Clears the field only if a newer discover call has not already replaced it.
      if (discoveryManager === manager) {
        discoveryManager = null
      }
    }
  }

  suspend fun connect(settings: StarConnectionSettings): StarPrinter = withContext(Dispatchers.IO) {
    // Closing first means at most one printer is held, and if openAsync fails the field stays
    // null.
    disconnect()
    val next = StarPrinter(settings, context)
    next.openAsync().await()
    printer = next
    next
  }

  suspend fun disconnect() {
    withContext(Dispatchers.IO) {
      val current = printer
      // The field is cleared before closing, so a failing close, whose error is swallowed, still
      // leaves the manager disconnected.
      printer = null
      if (current != null) {
        try {
          current.closeAsync().await()
        } catch (_: Exception) {
        }
      }
    }
  }

  suspend fun getStatus(): JSObject = withContext(Dispatchers.IO) {
    val current = printer ?: throw IllegalStateException("Printer not connected")
    StarMapper.statusToJs(current.getStatusAsync().await())
  }

  suspend fun print(commands: String) {
    withContext(Dispatchers.IO) {
      val current = printer ?: throw IllegalStateException("Printer not connected")
      current.printAsync(commands).await()
    }
  }

  fun currentPrinterInfo(): JSObject? = printer?.let { StarMapper.printerToJs(it) }
  fun currentPrinterIdentifier(): String? = printer?.connectionSettings?.identifier
  fun currentPrinterModel(): String? = printer?.let(::resolvePrinterModel)
  fun isCurrentPrinterGraphicsOnly(): Boolean {
    // A missing model counts as not graphics-only. Matching is a lowercase substring test, so
    // "TSP100IIIW" becomes "tsp100iiiw", which contains "tsp100iii" and returns true.
    val normalized = (currentPrinterModel() ?: "").lowercase()
    if (normalized.isBlank()) return false
    return normalized.contains("tsp100iii") || normalized.contains("tsp100iiu+")
  }

  // Looks up a parameterless getModel accessor by reflection, if the printer class has one
  private fun resolvePrinterModel(current: StarPrinter): String? {
    return try {
      val method = current.javaClass.methods.firstOrNull { it.name.equals("getModel", ignoreCase = true) && it.parameterCount == 0 }
      method?.invoke(current)?.toString()
    } catch (_: Exception) {
      null
    }
  }

  fun isConnected(): Boolean = printer != null

  fun cleanup() {
    discoveryManager?.stopDiscovery()
    discoveryManager = null
    // The close is started but not awaited, so this returns before the connection has shut.
    printer?.closeAsync()
    printer = null
  }
}
