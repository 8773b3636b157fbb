package com.starmicronics.stario10

/**
 * The three sections are never null; each starts empty, and their fields stay null until set.
 */
class StarPrinterInformationDetail {

    /**
     * Network information of the printer
     */
    var lan: StarPrinterInformationLan = StarPrinterInformationLan()
        internal set

    /**
     * Bluetooth information of the printer
     */
    var bluetooth: StarPrinterInformationBluetooth = StarPrinterInformationBluetooth()
        internal set

    /**
     * USB information of the printer
     */
    var usb: StarPrinterInformationUsb = StarPrinterInformationUsb()
        internal set

    override fun toString(): String {
        return "lan : [ $lan ] bluetooth : [ $bluetooth ] usb : [ $usb ]"
    }
}
