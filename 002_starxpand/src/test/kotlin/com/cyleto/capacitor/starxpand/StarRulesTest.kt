/*
 * Tests of the argument parsing that StarXpand calls go through: StarMapper turns JS strings and
 * arrays into InterfaceType values and connection settings, and StarPrintBuilder picks a render
 * mode. Failures are checked by their exact IllegalArgumentException message, since the bridge
 * test shows such messages reaching the caller.
 */
package com.cyleto.capacitor.starxpand

import com.starmicronics.stario10.InterfaceType
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** The rules the StarXpand jobs rest on: StarMapper's parsing and StarPrintBuilder's render mode. */
class StarRulesTest {
    /**
     * Fails unless the block throws IllegalArgumentException, and returns that exception's message
     * for comparing.
     */
    private fun message(block: () -> Unit) = assertThrows(IllegalArgumentException::class.java) { block() }.message

    @Test
    fun starMapperParsesInterfaceTypesAndConnectionSettings() {
        // Matching ignores case: BlueTooth gives Bluetooth.
        assertEquals(InterfaceType.Bluetooth, StarMapper.toInterfaceType("BlueTooth"))
        assertEquals("Unsupported interfaceType: wifi", message { StarMapper.toInterfaceType("wifi") })
        assertEquals("Unsupported interfaceType: null", message { StarMapper.toInterfaceType(null) })

        val all = listOf(InterfaceType.Lan, InterfaceType.Bluetooth, InterfaceType.Usb)
        // Null or empty means all three types, in Lan, Bluetooth, Usb order. Duplicates in a given
        // list are kept, not merged.
        assertEquals(all, StarMapper.toInterfaceTypes(null))
        assertEquals(all, StarMapper.toInterfaceTypes(JSONArray()))
        assertEquals(listOf(InterfaceType.Usb, InterfaceType.Usb), StarMapper.toInterfaceTypes(JSONArray(listOf("usb", "USB"))))
        assertEquals("Unsupported interfaceType: serial", message { StarMapper.toInterfaceTypes(JSONArray(listOf("lan", "serial"))) })

        val settings = StarMapper.toConnectionSettings("lan", "00:11:62:00:00:01")
        assertEquals(InterfaceType.Lan to "00:11:62:00:00:01", settings.interfaceType to settings.identifier)
        // The blank identifier is rejected before the unsupported type is ever reported.
        assertEquals("identifier is required", message { StarMapper.toConnectionSettings("serial", " ") })
        assertEquals("lan", StarMapper.interfaceTypeToJs(InterfaceType.Lan))
    }

    @Test
    fun renderModeTakesAnExplicitModeElseFollowsGraphicsOnly() {
        assertEquals("text", StarPrintBuilder.resolveRenderMode("TEXT", true))
        assertEquals("image", StarPrintBuilder.resolveRenderMode("Image", false))
        // With no explicit mode, the graphics flag chooses image; an unknown mode such as raster
        // with the flag false gives text.
        assertEquals("image", StarPrintBuilder.resolveRenderMode(null, true))
        assertEquals("text", StarPrintBuilder.resolveRenderMode("raster", false))
    }
}
