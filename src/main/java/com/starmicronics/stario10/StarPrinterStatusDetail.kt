/*
 * Holds extra status flags that callers can read but only the library sets; PrinterPort fills them
 * from the STATUS reply.
 */
package com.starmicronics.stario10

/**
 * Further fields of the printer's status reply.
 */
open class StarPrinterStatusDetail internal constructor() {
    var cutterError: Boolean = false
        internal set
    var inputDeviceConnected: Boolean = false
        internal set
    var displayConnected: Boolean = false
        internal set

    override fun toString(): String {
        return "cutterError : $cutterError, inputDeviceConnected : $inputDeviceConnected, displayConnected : $displayConnected"
    }
}
