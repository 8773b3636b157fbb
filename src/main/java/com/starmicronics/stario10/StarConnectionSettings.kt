package com.starmicronics.stario10

/**
 * Where the printer is: the interface and its identifier (an IP or MAC address for LAN, a
 * Bluetooth address, or a USB serial number).
 */
class StarConnectionSettings(
    val interfaceType: InterfaceType,
    val identifier: String,
    val autoSwitchInterface: Boolean = false,
) {
    override fun toString(): String {
        return "interfaceType : $interfaceType, identifier : $identifier, autoSwitchInterface : $autoSwitchInterface"
    }

    companion object {
        /**
         * Where the LAN search for a printer given by its MAC address is sent: the broadcast address
         * unless set to another.
         */
        var lanSearchAddress: String = "255.255.255.255"
    }
}
