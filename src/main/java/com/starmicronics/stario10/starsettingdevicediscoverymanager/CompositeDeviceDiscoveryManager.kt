package com.starmicronics.stario10.starsettingdevicediscoverymanager

import android.content.Context
import com.starmicronics.stario10.StarSettingDeviceDiscoveryManager

internal class CompositeDeviceDiscoveryManager(
    private val managers: List<StarSettingDeviceDiscoveryManager>,
    private val context: Context,
) : StarSettingDeviceDiscoveryManager {
    override var isEnabledFindSameDevice: Boolean = false
    override var discoveryTime: Int = 10000
    override lateinit var callback: StarSettingDeviceDiscoveryManager.Callback

    override fun startDiscovery() { TODO() }
    override fun stopDiscovery() { TODO() }
}
