package com.starmicronics.stario10

/**
 * portName comes from a USB device or an accessory; either field may be null.
 */
class StarPrinterInformationUsb {

    /**
     * Port name of the USB
     */
    var portName: String? = null
        internal set

    /**
     * USB serial number of the printer
     */
    var usbSerialNumber: String? = null
        internal set

    override fun toString(): String {
        return "portName : $portName usbSerialNumber : $usbSerialNumber"
    }
}
