/*
 * Checks that an open StarPrinter reports printer, drawer, input device and display changes
 * through its delegates. Every delegate callback appends a short text to one blocking queue.
 * expect() polls that queue in order, so each test asserts both which events fire and their
 * sequence. After every test, stop() closes the printer and then stops LAN.
 */
package com.starmicronics.stario10

import com.starmicronics.stario10.standin.StandInPrinter
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MonitorTest {
    /**
     * LAN starts in the field initialiser, before the printer field is built, so every test finds
     * the printer listening.
     */
    private val standIn = StandInPrinter().startLan()
    private val events = LinkedBlockingQueue<String>()
    private val printer = StarPrinter(StarConnectionSettings(InterfaceType.Lan, "127.0.0.1"), RuntimeEnvironment.getApplication()).apply {
        printerDelegate = object : PrinterDelegate() {
            override fun onReady() { events.add("ready") }
            override fun onError() { events.add("error") }
            override fun onPaperNearEmpty() { events.add("paper near empty") }
            override fun onCoverOpened() { events.add("cover opened") }
            override fun onCoverClosed() { events.add("cover closed") }
            override fun onCommunicationError(e: StarIO10Exception) { events.add("communication error") }
        }
        drawerDelegate = object : DrawerDelegate() {
            override fun onOpenCloseSignalSwitched(openCloseSignal: Boolean) { events.add("drawer $openCloseSignal") }
        }
        inputDeviceDelegate = object : InputDeviceDelegate() {
            override fun onConnected() { events.add("input device connected") }
            override fun onDataReceived(data: List<Byte>) { events.add("input ${String(data.toByteArray())}") }
        }
        displayDelegate = object : DisplayDelegate() {
            override fun onConnected() { events.add("display connected") }
        }
    }

    private fun expect(vararg expected: String) {
        for (event in expected) {
            // Each expected event gets up to two seconds; a timed-out poll returns null, which
            // fails the comparison.
            assertEquals(event, events.poll(2, TimeUnit.SECONDS))
        }
    }

    @After
    fun stop() {
        runBlocking { printer.closeAsync().await() }
        standIn.stopLan()
    }

    @Test
    fun delegatesSeeEachChangeWhileOpen() {
        runBlocking { printer.openAsync().await() }
        standIn.coverOpen = true
        // Opening the cover must produce the general error callback first and the cover callback
        // second. Closing it gives ready, then cover closed.
        expect("error", "cover opened")
        standIn.coverOpen = false
        expect("ready", "cover closed")
        standIn.paperNearEmpty = true
        expect("paper near empty")
        standIn.drawerOpen = true
        expect("drawer true")
        standIn.inputDeviceConnected = true
        expect("input device connected")
        standIn.sendInput("1234".toByteArray())
        expect("input 1234")
        standIn.displayConnected = true
        expect("display connected")
    }

    @Test
    fun aLostConnectionIsReportedAndClosesThePrinter() {
        runBlocking { printer.openAsync().await() }
        // Cutting LAN while the printer is open must raise onCommunicationError, and the printer
        // must then close on its own.
        standIn.stopLan()
        expect("communication error")
        val deadline = System.currentTimeMillis() + 2000
        var notOpened = false
        // Retries for up to two seconds until getStatusAsync fails with NotOpened, because the
        // close may land after the error callback.
        while (!notOpened && System.currentTimeMillis() < deadline) {
            notOpened = runCatching { runBlocking { printer.getStatusAsync().await() } }.exceptionOrNull()?.message == StarIO10ErrorMessage.NotOpened.message()
        }
        assertEquals(true, notOpened)
    }
}
