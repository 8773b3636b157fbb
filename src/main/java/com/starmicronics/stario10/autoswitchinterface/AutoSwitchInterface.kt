package com.starmicronics.stario10.autoswitchinterface

import android.content.Context
import com.starmicronics.stario10.autoswitchinterface.StarConnectionIdentifier.Companion.UNAVAILABLE_MARKER
import com.starmicronics.stario10.printerport.PrinterPort
import com.starmicronics.stario10.rawport.Frame
import com.starmicronics.stario10.util.InformationMapper
import org.json.JSONArray
import org.json.JSONObject

/**
 * The identifiers of the printers opened with auto switch interface, kept in the app's
 * SharedPreferences so a later open can reach the same printer over another interface.
 */
internal object AutoSwitchInterface {
    private const val PREFERENCES = "com.starmicronics.stario10.autoswitchinterface"
    private const val KEY = "identifiers"

    /**
     * Asks the printer for its identifiers; an interface it lacks gets UNAVAILABLE_MARKER.
     */
    fun detect(port: PrinterPort, timeout: Int): StarConnectionIdentifier {
        val reply = Frame.exchange(port.rawPort(), Frame.IDENTIFIERS, JSONObject(), timeout)
        return StarConnectionIdentifier().apply {
            macAddress = reply.optString("macAddress", UNAVAILABLE_MARKER)
            wlanMacAddress = reply.optString("wlanMacAddress", UNAVAILABLE_MARKER)
            bluetoothAddress = reply.optString("bluetoothAddress", UNAVAILABLE_MARKER)
            usbSerialNumber = reply.optString("usbSerialNumber", UNAVAILABLE_MARKER)
            unifyFormat()
        }
    }

    /**
     * Keeps the identifier in place of an earlier entry of the same printer.
     */
    fun store(identifier: StarConnectionIdentifier, context: Context) {
        val entries = load(context).filterNot { it.equalsPrinter(identifier) } + identifier
        val json = JSONArray(entries.map { JSONObject(InformationMapper.connectionIdentifierToMap(it)) })
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(KEY, json.toString()).apply()
    }

    fun resolve(identifier: StarConnectionIdentifier, context: Context): StarConnectionIdentifier? =
        load(context).find { it.equalsPrinter(identifier) || it.equalsSpecifiedIdentifier(identifier) }

    private fun load(context: Context): List<StarConnectionIdentifier> {
        val json = JSONArray(context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY, "[]"))
        return (0 until json.length()).map { json.getJSONObject(it) }.map { entry ->
            StarConnectionIdentifier().apply {
                specifiedIdentifier = entry.optString("specifiedIdentifier", null)
                macAddress = entry.optString("macAddress", null)
                wlanMacAddress = entry.optString("wlanMacAddress", null)
                bluetoothAddress = entry.optString("bluetoothAddress", null)
                usbSerialNumber = entry.optString("usbSerialNumber", null)
            }
        }
    }
}
