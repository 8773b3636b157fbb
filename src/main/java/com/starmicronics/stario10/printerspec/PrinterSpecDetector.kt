package com.starmicronics.stario10.printerspec

import android.content.Context
import com.starmicronics.stario10.StarPrinterEmulation
import com.starmicronics.stario10.printerinformation.ModelDetectionInformation
import com.starmicronics.stario10.rawport.RawPort

internal object PrinterSpecDetector {
    fun create(rawPort: RawPort, context: Context): PrinterSpecResult = PrinterSpecResult(rawPort)
    fun detect(rawPort: RawPort, context: Context): PrinterSpecResult = create(rawPort, context)
}

internal class PrinterSpecResult(private val rawPort: RawPort) {
    lateinit var modelDetectionInformation: ModelDetectionInformation
        private set
    var emulation: StarPrinterEmulation = StarPrinterEmulation.Unknown
        private set

    fun detect(timeout: Int) {
        TODO()
    }

    fun adjustTimeout(timeout: Int) = detect(timeout)
    fun detectionInformation(): ModelDetectionInformation = modelDetectionInformation
    fun emulation(): StarPrinterEmulation = emulation
}
