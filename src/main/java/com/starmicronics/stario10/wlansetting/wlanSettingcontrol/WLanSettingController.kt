package com.starmicronics.stario10.wlansetting.wlanSettingcontrol

import com.starmicronics.stario10.printersettingport.SettingPort
import com.starmicronics.stario10.wlansetting.APInfo
import com.starmicronics.stario10.wlansetting.CurrentWLanInfo
import com.starmicronics.stario10.wlansetting.NearbyAccessPointInfo

internal class WLanSettingController(private val port: SettingPort) {
    fun initSetting(timeout: Int) { TODO() }
    fun loadCurrentInfo(timeout: Int): CurrentWLanInfo = TODO()
    fun fetchNearbyAccessPointInfo(timeout: Int): List<NearbyAccessPointInfo> = TODO()
    fun setupConnection(apInfo: APInfo, timeout: Int) { TODO() }
}
