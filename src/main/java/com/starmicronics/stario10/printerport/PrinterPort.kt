package com.starmicronics.stario10.printerport

import com.starmicronics.stario10.StarPrinterEmulation
import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.rawport.RawPort

internal class PrinterPort(private val rawPort: RawPort, private val emulation: StarPrinterEmulation, private val model: StarPrinterModel) {
    fun open(timeout: Int) {
        TODO()
    }

    fun getStatus(timeout: Int): StarPrinterStatus = TODO()

    fun close() {
        TODO()
    }

    fun rawPort(): RawPort = rawPort
}
