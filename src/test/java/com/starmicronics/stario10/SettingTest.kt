/*
 * Checks the setting connection to a WirelessSetupReceipt over Bluetooth LE. It covers the raw
 * framed exchange through StarPrinterSetting and the refusal for a model without that connection.
 * It also covers the StarWLanSetting steps from init to joining a network, and the service status
 * read from BluetoothLEInformation. Each test gets a fresh StandInPrinter attached over Bluetooth
 * LE, with settings aimed at its address.
 */
package com.starmicronics.stario10

import com.starmicronics.stario10.printerinformation.BluetoothLEInformation
import com.starmicronics.stario10.rawport.Frame
import com.starmicronics.stario10.standin.StandInPrinter
import com.starmicronics.stario10.wlansetting.APInfo
import com.starmicronics.stario10.wlansetting.StarWLanSetting
import com.starmicronics.stario10.wlansetting.WLanMode
import com.starmicronics.stario10.wlansetting.WLanSecurityType
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SettingTest {
    private val context = RuntimeEnvironment.getApplication()
    private val standIn = StandInPrinter(model = "WirelessSetupReceipt").attachBluetoothLe(context)
    private val settings = StarConnectionSettings(InterfaceType.BluetoothLE, standIn.bluetoothAddress)

    private fun <T> await(deferred: Deferred<T>): T = runBlocking { deferred.await() }

    @Test
    fun aSettingConnectionWritesRequestsAndReadsTheReplies() {
        val setting = StarPrinterSetting(settings, context)
        await(setting.openAsync())
        // Frames a MODEL request by hand, so the raw write and read path is checked with the same
        // Frame helpers that WLanSettingController uses.
        await(setting.writeAsync(Frame.encode(Frame.MODEL, "{}".toByteArray()).toList(), 1000))
        var reply = listOf<Byte>()
        // Keeps reading while the header cannot be parsed yet (null) or while fewer bytes have
        // arrived than the header plus the body length it declares. Example: a header declaring 30
        // body bytes needs HEADER_SIZE + 30 bytes before the loop ends.
        while (Frame.parseHeader(reply.toByteArray())?.let { reply.size < Frame.HEADER_SIZE + it.second } != false) {
            // An empty read fails the test, so a stalled reply cannot keep the loop spinning.
            reply = reply + await(setting.readAsync(64)).also { assertTrue(it.isNotEmpty()) }
        }
        val model = Frame.parse(reply.drop(Frame.HEADER_SIZE).toByteArray()).getString("model")
        assertEquals("WirelessSetupReceipt", model)
        // A setting built from connection settings alone is expected to report -127, unlike the
        // -60 supplied through information in the last test.
        assertEquals(-127, setting.bleRssi)
        await(setting.closeAsync())
    }

    @Test
    fun aModelWithoutTheSettingConnectionFailsToOpen() {
        standIn.model = "StandardReceipt"
        assertThrows(StarIO10UnsupportedModelException::class.java) { await(StarPrinterSetting(settings, context).openAsync()) }
    }

    @Test
    fun wLanSettingJoinsANearbyNetwork() {
        ShadowLog.setLoggable("StarIO10", android.util.Log.DEBUG)
        val wLanSetting = StarWLanSetting(settings, context)
        // Any Wi-Fi step before openAsync must throw InvalidOperation.
        assertThrows(StarIO10InvalidOperationException::class.java) { await(wLanSetting.initSetting()) }
        await(wLanSetting.openAsync())
        await(wLanSetting.initSetting())
        assertEquals("Office", await(wLanSetting.loadCurrentInfo()).ssid)
        assertEquals(listOf("Office", "Guest"), await(wLanSetting.fetchNearbyAccessPointInfo()).map { it.ssid })
        // The passphrase must not appear in any message logged under the tag, with DEBUG logging
        // enabled above.
        await(wLanSetting.setupConnection(APInfo(WLanMode.Infrastructure, "Guest", WLanSecurityType.None, "guest-passphrase")))
        assertFalse(ShadowLog.getLogsForTag("StarIO10").any { "guest-passphrase" in it.msg })
        val current = await(wLanSetting.loadCurrentInfo())
        assertEquals("Guest", current.ssid)
        assertEquals(11, current.channel)
        assertTrue(current.isPassedSecurityType)
        await(wLanSetting.closeAsync())
    }

    @Test
    fun serviceStatusComesFromTheBluetoothLEInformation() {
        val information = StarPrinterInformation().apply { bluetoothLEInformation = BluetoothLEInformation(-60, 0x03) }
        val setting = StarPrinterSetting(information, settings, context)
        assertEquals(-60, setting.bleRssi)
        val status = StarWLanSetting(setting).serviceStatus!!
        assertTrue(status.isInfrastructureMode)
        assertTrue(status.isConnectedWiredLan)
        assertFalse(status.isAPConnectionSucceeded)
        // A StarWLanSetting built from plain connection settings has no Bluetooth LE information,
        // so its service status is null.
        assertNull(StarWLanSetting(settings, context).serviceStatus)
    }
}
