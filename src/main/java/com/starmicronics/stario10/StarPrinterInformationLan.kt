package com.starmicronics.stario10

/**
 * Both fields stay null when no network information is available.
 */
class StarPrinterInformationLan {

    /**
     * IP address of the printer
     */
    var ipAddress: String? = null
        internal set

    /**
     * MAC address of the printer
     */
    var macAddress: String? = null
        internal set

    override fun toString(): String {
        return "ipAddress : $ipAddress macAddress : $macAddress"
    }
}
