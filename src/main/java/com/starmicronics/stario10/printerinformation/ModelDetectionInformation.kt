package com.starmicronics.stario10.printerinformation

import com.starmicronics.stario10.StarPrinterModel

/**
 * The model as detected. An estimated model (the printer named only its family) or a fallback
 * model (the printer's own name was not recognized) is detected again on the next open.
 */
internal class ModelDetectionInformation(
    val model: StarPrinterModel,
    val isModelEstimated: Boolean,
    val isFallbackModel: Boolean,
) {
    fun isIncomplete(): Boolean = isModelEstimated || isFallbackModel
}
