/*
 * Checks Bluetooth LE setting-device discovery against StandInPrinter objects that advertise
 * through the Robolectric context. The manager built in the field initialiser pushes each found
 * setting and each finish signal into blocking queues. Tests can then count callbacks and wait for
 * them with timeouts. JUnit makes a new instance for each test, so each test gets fresh printers,
 * queues and manager.
 */
package com.starmicronics.stario10

import com.starmicronics.stario10.standin.StandInPrinter
import com.starmicronics.stario10.wlansetting.StarWLanSetting
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DiscoveryTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Only first is attached over Bluetooth LE. second still advertises, and the first test
     * expects it to be found.
     */
    private val first = StandInPrinter(model = "WirelessSetupReceipt").attachBluetoothLe(context)
    private val second = StandInPrinter(model = "WirelessSetupReceipt", bluetoothAddress = "00:11:62:00:00:12")
    private val found = LinkedBlockingQueue<StarPrinterSetting>()
    private val finished = LinkedBlockingQueue<Unit>()
    private val manager = StarSettingDeviceDiscoveryManagerFactory.create(listOf(InterfaceType.BluetoothLE), context).apply {
        // 300 ms keeps the first test's wait for onDiscoveryFinished short. The second test raises
        // it so that only stopDiscovery can end the scan.
        discoveryTime = 300
        callback = object : StarSettingDeviceDiscoveryManager.Callback {
            override fun onPrinterSettingFound(printerSetting: StarPrinterSetting) { found.add(printerSetting) }
            override fun onDiscoveryFinished() { finished.add(Unit) }
        }
    }

    @Test
    fun discoveryFindsEachAdvertisingPrinterOnceAndFinishesAfterDiscoveryTime() {
        first.rssi = -48
        manager.startDiscovery()
        // With isEnabledFindSameDevice not set here, two adverts from one printer must yield a
        // single callback. The second test turns it on and gets two.
        first.advertise(context)
        first.advertise(context)
        second.advertise(context)
        // Keying the settings by identifier lets the next assertions check both addresses and look
        // up first's setting.
        val settings = found.associateBy { it.connectionSettings.identifier }
        assertEquals(2, found.size)
        assertEquals(setOf(first.bluetoothAddress, second.bluetoothAddress), settings.keys)
        val setting = settings.getValue(first.bluetoothAddress)
        assertEquals(-48, setting.bleRssi)
        val status = StarWLanSetting(setting).serviceStatus!!
        assertTrue(status.isInfrastructureMode && status.isAPConnectionSucceeded && !status.isConnectedWiredLan)
        // The finish signal must arrive within two seconds. It must then stay silent for a further
        // 400 ms, which is longer than the 300 ms discovery time.
        assertEquals(Unit, finished.poll(2, TimeUnit.SECONDS))
        assertNull(finished.poll(400, TimeUnit.MILLISECONDS))
        runBlocking {
            setting.openAsync().await()
            setting.closeAsync().await()
        }
    }

    @Test
    fun stopEndsTheScanAndFinishesOnce() {
        manager.discoveryTime = 60000
        manager.isEnabledFindSameDevice = true
        manager.startDiscovery()
        first.advertise(context)
        first.advertise(context)
        assertEquals(2, found.size)
        manager.stopDiscovery()
        // The stop is repeated and an advert is sent after it. This must add no found setting and
        // leave exactly one finish signal.
        manager.stopDiscovery()
        first.advertise(context)
        assertEquals(2, found.size)
        assertEquals(1, finished.size)
    }
}
