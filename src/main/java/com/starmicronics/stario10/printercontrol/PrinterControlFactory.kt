package com.starmicronics.stario10.printercontrol

import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.printerport.PrinterPort

/**
 * Every supported model takes the same requests, so one control serves all.
 */
internal object PrinterControlFactory {
    fun create(port: PrinterPort, model: StarPrinterModel): PrinterControl = PrinterControl(port)
}
