package com.starmicronics.stario10.wlansetting.wlanSettingcontrol

import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.printersettingport.SettingPort

internal object WLanSettingControllerFactory {
    fun create(port: SettingPort, model: StarPrinterModel): WLanSettingController? = TODO()
}
