/*
 * Turns each Wi-Fi setup step into one request/reply exchange over the setting port's raw port. A
 * command character and a JSON body go out through Frame.exchange, and the reply comes back as
 * JSON. The reading methods build their result inside Frame.read, so a missing key or an unknown
 * enum name throws within that block. The write-only steps ignore the reply.
 */
package com.starmicronics.stario10.wlansetting.wlanSettingcontrol

import com.starmicronics.stario10.printersettingport.SettingPort
import com.starmicronics.stario10.rawport.Frame
import com.starmicronics.stario10.wlansetting.APInfo
import com.starmicronics.stario10.wlansetting.CurrentWLanInfo
import com.starmicronics.stario10.wlansetting.NearbyAccessPointInfo
import com.starmicronics.stario10.wlansetting.WLanMode
import com.starmicronics.stario10.wlansetting.WLanSecurityType
import org.json.JSONObject

/**
 * Wi-Fi setup requests over the setting port; replies carry the fields of CurrentWLanInfo and
 * NearbyAccessPointInfo by their property names.
 */
internal class WLanSettingController(private val port: SettingPort) {
    /**
     * All four operations go through this one path, so they share one framing and one meaning of
     * timeout.
     */
    private fun request(command: Char, request: JSONObject, timeout: Int) = Frame.exchange(port.rawPort, command, request, timeout)

    /**
     * The reply carries nothing needed here, so it is discarded.
     */
    fun initSetting(timeout: Int) {
        request(Frame.WLAN_INIT, JSONObject(), timeout)
    }

    fun loadCurrentInfo(timeout: Int): CurrentWLanInfo {
        val reply = request(Frame.WLAN_INFO, JSONObject(), timeout)
        // valueOf needs the reply text to match a constant name exactly, including case, so
        // "infrastructure" would throw.
        return Frame.read {
            CurrentWLanInfo(
                reply.getString("ssid"), WLanMode.valueOf(reply.getString("mode")), reply.getInt("channel"),
                reply.getString("bssid"), WLanSecurityType.valueOf(reply.getString("securityType")), reply.getInt("rssi"),
                reply.getBoolean("isPassedSsid"), reply.getBoolean("isPassedSecurityType"), reply.getBoolean("isPassedSecurityKey"),
            )
        }
    }

    fun fetchNearbyAccessPointInfo(timeout: Int): List<NearbyAccessPointInfo> {
        val reply = request(Frame.WLAN_SCAN, JSONObject(), timeout)
        return Frame.read {
            // An empty accessPoints array gives an empty list, and the order of the list follows
            // the reply.
            val accessPoints = reply.getJSONArray("accessPoints")
            (0 until accessPoints.length()).map { accessPoints.getJSONObject(it) }.map {
                NearbyAccessPointInfo(it.getString("ssid"), it.getString("bssid"), it.getInt("channel"),
                    WLanSecurityType.valueOf(it.getString("securityType")), it.getInt("rssi"))
            }
        }
    }

    /**
     * The enums go out by name, so the reading side can turn them back with valueOf. The password
     * travels inside the JSON body.
     */
    fun setupConnection(apInfo: APInfo, timeout: Int) {
        val request = JSONObject().put("wlanMode", apInfo.wlanMode.name).put("ssid", apInfo.ssid)
            .put("securityType", apInfo.securityType.name).put("password", apInfo.password)
        request(Frame.WLAN_SETUP, request, timeout)
    }
}
