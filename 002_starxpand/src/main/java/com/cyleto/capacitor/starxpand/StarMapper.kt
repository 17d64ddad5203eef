/*
 * Converts between the plugin's JavaScript-side strings and JSON and the StarIO10 types. Interface
 * names become InterfaceType values and connection settings, and printers and status objects are
 * flattened into JSObject maps. Names are lowercase in both directions, so toInterfaceType and
 * interfaceTypeToJs round-trip "lan", "usb" and "bluetooth". Bad input makes these methods throw
 * IllegalArgumentException rather than return null.
 */
package com.cyleto.capacitor.starxpand

import com.getcapacitor.JSObject
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarConnectionSettings
import com.starmicronics.stario10.StarPrinter
import com.starmicronics.stario10.StarPrinterStatus
import org.json.JSONArray

object StarMapper {
    fun toInterfaceType(value: String?): InterfaceType {
        // Matching ignores case, so "LAN" and "Lan" both give Lan, while a null value reaches the
        // else branch and throws.
        return when (value?.lowercase()) {
            "lan" -> InterfaceType.Lan
            "usb" -> InterfaceType.Usb
            "bluetooth" -> InterfaceType.Bluetooth
            else -> throw IllegalArgumentException("Unsupported interfaceType: $value")
        }
    }

    fun toConnectionSettings(interfaceType: String?, identifier: String?): StarConnectionSettings {
        // The identifier is checked before the interface type is parsed, so a blank identifier
        // reports its own error even when the interface type is also invalid.
        if (identifier.isNullOrBlank()) {
            throw IllegalArgumentException("identifier is required")
        }
        return StarConnectionSettings(toInterfaceType(interfaceType), identifier)
    }

    fun toInterfaceTypes(values: JSONArray?): List<InterfaceType> {
        // A null or empty array means all three interfaces are searched.
        if (values == null || values.length() == 0) {
            return listOf(InterfaceType.Lan, InterfaceType.Bluetooth, InterfaceType.Usb)
        }

        val targets = mutableListOf<InterfaceType>()
        for (index in 0 until values.length()) {
            // A single unsupported entry makes the whole call throw, so no partial list is ever
            // returned.
            targets.add(toInterfaceType(values.optString(index)))
        }
        return targets
    }

    fun printerToJs(printer: StarPrinter): JSObject {
        val connection = printer.connectionSettings
        return JSObject().apply {
            put("identifier", connection.identifier)
            put("interfaceType", interfaceTypeToJs(connection.interfaceType))
        }
    }

    fun statusToJs(status: StarPrinterStatus): JSObject {
        return JSObject().apply {
            put("hasError", status.hasError)
            put("paperEmpty", status.paperEmpty)
            put("coverOpen", status.coverOpen)
            put("drawerOpenCloseSignal", status.drawerOpenCloseSignal)
        }
    }

    /**
     * The else branch covers any other enum constant by lowercasing its name.
     */
    fun interfaceTypeToJs(value: InterfaceType): String {
        return when (value) {
            InterfaceType.Lan -> "lan"
            InterfaceType.Bluetooth -> "bluetooth"
            InterfaceType.Usb -> "usb"
            else -> value.name.lowercase()
        }
    }
}
