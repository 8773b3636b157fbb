/*
 * Declares a setting-device discovery manager: callers set the options and the callback, then
 * start or stop discovery.
 */
package com.starmicronics.stario10

interface StarSettingDeviceDiscoveryManager {

    interface Callback {
        fun onPrinterSettingFound(printerSetting: StarPrinterSetting)
        fun onDiscoveryFinished()
    }

    var isEnabledFindSameDevice: Boolean
    var discoveryTime: Int
    var callback: Callback

    fun startDiscovery()
    fun stopDiscovery()
}
