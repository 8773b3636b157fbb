package com.starmicronics.stario10.printercontrol

import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.printerport.PrinterPort

internal object PrinterControlFactory {
    fun create(port: PrinterPort, model: StarPrinterModel): PrinterControl = PrinterControl(port, model)
}
