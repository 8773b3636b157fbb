/*
 * Decodes a WLAN setting service status code into three boolean flags. Each flag is one bit read
 * through BitFlagReader, and all three are evaluated once at construction.
 */
package com.starmicronics.stario10

import com.starmicronics.stario10.util.BitFlagReader

class WLanSettingServiceStatus(status: Int) {

    val isInfrastructureMode: Boolean
        get() = infrastructureMode

    val isConnectedWiredLan: Boolean
        get() = connectedWiredLan

    val isAPConnectionSucceeded: Boolean
        get() = apConnectionSucceeded

    /**
     * status.toByte() keeps only the lowest 8 bits, so higher bits of status never affect any
     * flag.
     */
    private val infrastructureMode = BitFlagReader(status.toByte()).run {
        isSet(BitFlagReader.infrastructureModeBit())
    }
    private val connectedWiredLan = BitFlagReader(status.toByte()).run {
        isSet(BitFlagReader.wiredLanBit())
    }
    private val apConnectionSucceeded = BitFlagReader(status.toByte()).run {
        isSet(BitFlagReader.apConnectionBit())
    }

    override fun toString(): String {
        return "isInfrastructureMode : $infrastructureMode, isConnectedWiredLan : $connectedWiredLan, isAPConnectionSucceeded : $apConnectionSucceeded"
    }
}
