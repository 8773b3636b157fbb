package com.starmicronics.stario10.printerspec

import com.starmicronics.stario10.StarPrinterModel

internal object PrinterModelSupport {
    fun isSupportedModel(model: StarPrinterModel): Boolean = TODO()
    fun isSupported(model: StarPrinterModel): Boolean = TODO()
    fun isAutoSwitchInterfaceSupported(model: StarPrinterModel): Boolean = TODO()
    fun getModelString(model: StarPrinterModel): String? = TODO()
}
