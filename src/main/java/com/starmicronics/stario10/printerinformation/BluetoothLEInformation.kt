package com.starmicronics.stario10.printerinformation

import com.starmicronics.stario10.WLanSettingServiceStatus

/**
 * What a Bluetooth LE advertisement told: its signal strength and, when the printer offers Wi-Fi
 * setup, the status byte of that service.
 */
internal class BluetoothLEInformation(private val rssi: Int, private val wLanSettingServiceStatus: Int?) {
    fun rssi(): Int = rssi
    fun supportsWLanSetting(): Boolean = wLanSettingServiceStatus != null
    fun wLanSettingServiceStatus(): WLanSettingServiceStatus? = wLanSettingServiceStatus?.let { WLanSettingServiceStatus(it) }
}
