/*
 * Returns a Wi-Fi setting controller only for models that PrinterModelSupport reports as
 * setting-capable. Callers must handle null before sending any Wi-Fi request.
 */
package com.starmicronics.stario10.wlansetting.wlanSettingcontrol

import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.printersettingport.SettingPort
import com.starmicronics.stario10.printerspec.PrinterModelSupport

internal object WLanSettingControllerFactory {
    /**
     * Null for a model without the setting connection.
     */
    fun create(port: SettingPort, model: StarPrinterModel): WLanSettingController? =
        if (PrinterModelSupport.isSettingSupported(model)) WLanSettingController(port) else null
}
