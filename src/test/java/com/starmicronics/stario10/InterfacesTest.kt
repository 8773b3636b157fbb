/*
 * Drives StarPrinter over Bluetooth, USB and LAN against one StandInPrinter. It also checks the
 * auto-switch path, which reaches a printer by its stored MAC address over another interface. Each
 * test attaches only the interfaces it needs, and stop() turns LAN off after every test.
 */
package com.starmicronics.stario10

import com.starmicronics.stario10.standin.StandInPrinter
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class InterfacesTest {
    private val context = RuntimeEnvironment.getApplication()
    private val standIn = StandInPrinter()
    /**
     * autoSwitchInterface is expected to let an open reach the printer over another interface once
     * an earlier open has stored its identifiers, as the tests below check.
     */
    private val autoSwitchSettings = StarConnectionSettings(InterfaceType.Lan, standIn.macAddress, autoSwitchInterface = true)

    /**
     * Blocks the test thread until the deferred completes and rethrows its failure, so
     * assertThrows sees the exception type.
     */
    private fun <T> await(deferred: Deferred<T>): T = runBlocking { deferred.await() }

    @After
    fun stop() {
        standIn.stopLan()
    }

    /**
     * Opens the printer and checks that status has no error. It then prints one byte, 0x41, and
     * checks that the printer received exactly that. The information detail is read while the
     * printer is still open, and close follows.
     */
    private fun printDetailOver(interfaceType: InterfaceType, identifier: String): StarPrinterInformationDetail {
        val printer = StarPrinter(StarConnectionSettings(interfaceType, identifier), context)
        await(printer.openAsync())
        assertFalse(await(printer.getStatusAsync()).hasError)
        await(printer.printRawDataAsync(listOf(0x41)))
        assertArrayEquals(byteArrayOf(0x41), standIn.printedBytes())
        val detail = printer.information!!.detail
        await(printer.closeAsync())
        return detail
    }

    @Test
    fun printsOverBluetooth() {
        standIn.attachBluetooth(context)
        val detail = printDetailOver(InterfaceType.Bluetooth, standIn.bluetoothAddress)
        assertEquals(standIn.bluetoothAddress, detail.bluetooth.address)
        assertEquals("Stand-in printer", detail.bluetooth.deviceName)
    }

    @Test
    fun printsOverUsb() {
        standIn.attachUsb(context)
        val detail = printDetailOver(InterfaceType.Usb, standIn.usbSerialNumber)
        assertEquals("/dev/bus/usb/001/002", detail.usb.portName)
        assertEquals(standIn.usbSerialNumber, detail.usb.usbSerialNumber)
    }

    /**
     * Opens the printer once over LAN by its MAC address, so its identifiers are stored, then
     * switches LAN off.
     */
    private fun openOnceOverLanByMacAddress() {
        // Points the LAN search at loopback before the first open; the assertion below expects the
        // printer to be found there.
        StarConnectionSettings.lanSearchAddress = "127.0.0.1"
        standIn.startLan()
        val printer = StarPrinter(autoSwitchSettings, context)
        await(printer.openAsync())
        assertEquals("127.0.0.1", printer.information!!.detail.lan.ipAddress)
        await(printer.closeAsync())
        standIn.stopLan()
    }

    @Test
    fun autoSwitchReachesTheStoredPrinterOverAnotherInterface() {
        standIn.attachUsb(context)
        // Order matters here: USB is attached first and the helper then stops LAN, so the second
        // open can only succeed over USB.
        openOnceOverLanByMacAddress()
        val printer = StarPrinter(autoSwitchSettings, context)
        await(printer.openAsync())
        assertEquals(standIn.usbSerialNumber, printer.information!!.detail.usb.usbSerialNumber)
        await(printer.closeAsync())
    }

    @Test
    fun autoSwitchWithNothingReachableFailsWithTheErrorOfEachInterface() {
        openOnceOverLanByMacAddress()
        val printer = StarPrinter(autoSwitchSettings, context)
        // Bounds the time the open may spend trying every interface before it gives up.
        printer.openTimeout = 2500
        val e = assertThrows(StarIO10CommunicationException::class.java) { await(printer.openAsync()) }
        assertEquals(StarIO10ErrorMessage.OpenFailed.message(), e.message)
        val errors = printer.errorDetail.autoSwitchInterfaceOpenErrors
        // Each of the three interfaces must record its own not-found failure under its
        // InterfaceType key.
        for (interfaceType in listOf(InterfaceType.Lan, InterfaceType.Usb, InterfaceType.Bluetooth)) {
            assertTrue("$interfaceType", errors[interfaceType] is StarIO10NotFoundException)
        }
    }
}
