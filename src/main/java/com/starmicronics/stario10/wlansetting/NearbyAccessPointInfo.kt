/*
 * Holds one access point read from a scan reply; toString joins all five fields as "name : value"
 * pairs.
 */
package com.starmicronics.stario10.wlansetting

/**
 * An access point the printer sees.
 */
class NearbyAccessPointInfo internal constructor(
    val ssid: String,
    val bssid: String,
    val channel: Int,
    val securityType: WLanSecurityType,
    val rssi: Int,
) {
    override fun toString(): String {
        return "ssid : $ssid, bssid : $bssid, channel : $channel, securityType : $securityType, rssi : $rssi"
    }
}
