/*
 * Fans one discovery out to every child manager. startDiscovery copies the composite's settings to
 * each child and gives it a wrapper callback that forwards finds as they come. Each child's finish
 * lowers a shared counter, and the finish that brings it to zero reports onDiscoveryFinished once.
 */
package com.starmicronics.stario10.starsettingdevicediscoverymanager

import android.content.Context
import com.starmicronics.stario10.StarPrinterSetting
import com.starmicronics.stario10.StarSettingDeviceDiscoveryManager

/**
 * Runs several discovery managers as one: they start with its settings, what they find is passed
 * on, and it finishes once all of them have.
 */
internal class CompositeDeviceDiscoveryManager(
    private val managers: List<StarSettingDeviceDiscoveryManager>,
    private val context: Context,
) : StarSettingDeviceDiscoveryManager {
    override var isEnabledFindSameDevice: Boolean = false
    override var discoveryTime: Int = 10000
    override lateinit var callback: StarSettingDeviceDiscoveryManager.Callback
    private var running = 0

    override fun startDiscovery() {
        // Set to the full count before any child starts, so a child that finishes inside its own
        // startDiscovery, such as a BLE manager with no scanner, cannot bring the count to zero
        // early.
        running = managers.size
        for (manager in managers) {
            manager.isEnabledFindSameDevice = isEnabledFindSameDevice
            manager.discoveryTime = discoveryTime
            manager.callback = object : StarSettingDeviceDiscoveryManager.Callback {
                override fun onPrinterSettingFound(printerSetting: StarPrinterSetting) = callback.onPrinterSettingFound(printerSetting)

                override fun onDiscoveryFinished() {
                    // Locking on the composite makes the decrement and the zero test one step when
                    // children finish on different threads; with two children, the second finish
                    // turns 1 into 0 and reports.
                    if (synchronized(this@CompositeDeviceDiscoveryManager) { --running == 0 }) callback.onDiscoveryFinished()
                }
            }
            manager.startDiscovery()
        }
    }

    override fun stopDiscovery() {
        // Each child reports its own finish through the wrapper, and the composite's finish
        // follows the last of them.
        managers.forEach { it.stopDiscovery() }
    }
}
