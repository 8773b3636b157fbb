package com.starmicronics.stario10.printerport

import com.starmicronics.stario10.StarPrinterEmulation
import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.rawport.RawPort

/**
 * Every emulation and model the library supports speaks the same framing, so one port serves all.
 */
internal object PrinterPortFactory {
    fun create(rawPort: RawPort, emulation: StarPrinterEmulation, model: StarPrinterModel): PrinterPort =
        PrinterPort(rawPort)
}
