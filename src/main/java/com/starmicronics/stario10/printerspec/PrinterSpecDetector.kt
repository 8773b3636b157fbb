package com.starmicronics.stario10.printerspec

import android.content.Context
import com.starmicronics.stario10.StarPrinterEmulation
import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.printerinformation.ModelDetectionInformation
import com.starmicronics.stario10.rawport.Frame
import com.starmicronics.stario10.rawport.RawPort
import org.json.JSONObject

/**
 * Asks the printer for its model and emulation. The MODEL reply is {"model", "emulation"} with
 * the printer's own flags "estimated" and "fallback"; a name the library does not know reads as
 * Unknown.
 */
internal object PrinterSpecDetector {
    fun create(rawPort: RawPort, context: Context): PrinterSpecResult = PrinterSpecResult(rawPort)
}

internal class PrinterSpecResult(private val rawPort: RawPort) {
    var modelDetectionInformation = ModelDetectionInformation(StarPrinterModel.Unknown, isModelEstimated = false, isFallbackModel = false)
        private set
    var emulation: StarPrinterEmulation = StarPrinterEmulation.Unknown
        private set

    fun detect(timeout: Int) {
        val reply = Frame.exchange(rawPort, Frame.MODEL, JSONObject(), timeout)
        val model = StarPrinterModel.entries.find { it.name == reply.optString("model") } ?: StarPrinterModel.Unknown
        modelDetectionInformation = ModelDetectionInformation(model, reply.optBoolean("estimated"), reply.optBoolean("fallback"))
        emulation = StarPrinterEmulation.entries.find { it.name == reply.optString("emulation") } ?: StarPrinterEmulation.Unknown
    }
}
