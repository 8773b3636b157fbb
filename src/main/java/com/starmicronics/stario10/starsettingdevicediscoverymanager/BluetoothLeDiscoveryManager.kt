/*
 * Runs one BLE scan filtered on the setting service UUID and reports each advertising printer as a
 * Bluetooth LE StarPrinterSetting, with its RSSI and status byte. startDiscovery starts the scan
 * plus a coroutine that calls stopDiscovery after discoveryTime. stopDiscovery can also come from
 * the user or a scan failure; because it clears scanner, only the first of these calls stops the
 * scan and reports onDiscoveryFinished. callback must be set before startDiscovery.
 */
package com.starmicronics.stario10.starsettingdevicediscoverymanager

import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.ParcelUuid
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarConnectionSettings
import com.starmicronics.stario10.StarPrinterInformation
import com.starmicronics.stario10.StarPrinterSetting
import com.starmicronics.stario10.StarSettingDeviceDiscoveryManager
import com.starmicronics.stario10.printerinformation.BluetoothLEInformation
import com.starmicronics.stario10.rawport.BluetoothLeRawPort
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Scans for printers that advertise the setting service; the service data's first byte is the
 * Wi-Fi setting service status. The scan ends after discoveryTime ms or on stopDiscovery.
 */
internal class BluetoothLeDiscoveryManager(private val context: Context) : StarSettingDeviceDiscoveryManager {
    override var isEnabledFindSameDevice: Boolean = false
    override var discoveryTime: Int = 10000
    override lateinit var callback: StarSettingDeviceDiscoveryManager.Callback

    private val service = ParcelUuid(BluetoothLeRawPort.SERVICE)
    private val found = mutableSetOf<String>()
    private var scanner: BluetoothLeScanner? = null
    private var timer: Job? = null

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val address = result.device.address
            // found.add is false for an address already reported in this scan, and such repeats
            // are dropped unless isEnabledFindSameDevice is set.
            if (!synchronized(found) { found.add(address) } && !isEnabledFindSameDevice) return
            // The first byte is masked to 0..255, so 0xF0 reads as 240 rather than -16; the status
            // is null when the advertisement carries no data for the service.
            val status = result.scanRecord?.getServiceData(service)?.firstOrNull()?.toInt()?.and(0xFF)
            val information = StarPrinterInformation().apply { bluetoothLEInformation = BluetoothLEInformation(result.rssi, status) }
            callback.onPrinterSettingFound(StarPrinterSetting(information, StarConnectionSettings(InterfaceType.BluetoothLE, address), context))
        }

        override fun onScanFailed(errorCode: Int) {
            stopDiscovery()
        }
    }

    @Synchronized
    override fun startDiscovery() {
        val scanner = context.getSystemService(BluetoothManager::class.java)?.adapter?.bluetoothLeScanner
            ?: return callback.onDiscoveryFinished()
        // Addresses are forgotten at each start, so a new scan reports every printer again.
        synchronized(found) { found.clear() }
        this.scanner = scanner
        scanner.startScan(listOf(ScanFilter.Builder().setServiceUuid(service).build()), ScanSettings.Builder().build(), scanCallback)
        // When stopDiscovery runs first it cancels this timer; otherwise the timer's later stop
        // finds scanner null and returns.
        timer = CoroutineScope(Dispatchers.Default).launch {
            delay(discoveryTime.toLong())
            stopDiscovery()
        }
    }

    /**
     * Ends a running scan and tells the callback once.
     */
    @Synchronized
    override fun stopDiscovery() {
        val scanner = scanner ?: return
        this.scanner = null
        timer?.cancel()
        scanner.stopScan(scanCallback)
        callback.onDiscoveryFinished()
    }
}
