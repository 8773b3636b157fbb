package com.starmicronics.stario10

/**
 * Both fields are null until the library sets them; only library code can set them.
 */
class StarPrinterInformationBluetooth {

    /**
     * Bluetooth address of the printer
     */
    var address: String? = null
        internal set

    /**
     * Device name of the printer
     */
    var deviceName: String? = null
        internal set

    override fun toString(): String {
        return "address : $address deviceName : $deviceName"
    }
}
