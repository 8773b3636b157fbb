package com.starmicronics.stario10

import com.starmicronics.stario10.standin.StandInPrinter
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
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
class StarPrinterTest {
    private val context = RuntimeEnvironment.getApplication()
    private val standIn = StandInPrinter()

    /**
     * Passing information makes open skip model detection, as the constructor-information test
     * checks; null leaves detection on.
     */
    private fun lanPrinter(information: StarPrinterInformation? = null) =
        StarPrinter(information, StarConnectionSettings(InterfaceType.Lan, "127.0.0.1"), context)

    /**
     * Runs the deferred on the test thread and rethrows its failure, so assertThrows sees the
     * exception type.
     */
    private fun <T> await(deferred: Deferred<T>): T = runBlocking { deferred.await() }

    @After
    fun stop() {
        standIn.stopLan()
    }

    @Test
    fun everyCallBeforeOpenFailsWithNotOpenedAndCloseSucceeds() {
        val printer = lanPrinter()
        // Nine operations, each of which must fail with the same NotOpened error while the printer
        // is closed.
        val calls = listOf<() -> Deferred<*>>(
            { printer.getStatusAsync() },
            { printer.printAsync("text") },
            { printer.printAsync("text", StarSpoolJobSettings()) },
            { printer.printRawDataAsync(listOf(1)) },
            { printer.getSpoolJobStatusAsync(1) },
            { printer.getSpoolJobStatusListAsync(1) },
            { printer.getDefaultStarConfigurationAsync() },
            { printer.getStarConfigurationAsync() },
            { printer.setStarConfigurationAsync("{}") },
        )
        for (call in calls) {
            val e = assertThrows(StarIO10InvalidOperationException::class.java) { await(call()) }
            assertEquals(StarIO10ErrorMessage.NotOpened.message(), e.message)
        }
        // Closing a printer that never opened completes without error.
        await(printer.closeAsync())
    }

    @Test
    fun opensOverLanWithTheDetectedModelAndTheLanDetail() {
        standIn.startLan()
        val printer = lanPrinter()
        await(printer.openAsync())
        val information = printer.information!!
        assertEquals(StarPrinterModel.StandardReceipt, information.model)
        assertEquals(StarPrinterEmulation.StarPRNT, information.emulation)
        assertEquals("127.0.0.1", information.detail.lan.ipAddress)
        assertEquals(standIn.macAddress, information.detail.lan.macAddress)
        // The reserved map is expected to carry isModelEstimated as false after the model is
        // detected at open.
        assertEquals(false, information.reserved["isModelEstimated"])
        await(printer.closeAsync())
        // A second close is accepted too, and afterwards getStatusAsync fails again as not opened.
        await(printer.closeAsync())
        assertThrows(StarIO10InvalidOperationException::class.java) { await(printer.getStatusAsync()) }
    }

    @Test
    fun statusFlagsAndDetailComeFromTheReply() {
        standIn.startLan()
        standIn.paperNearEmpty = true
        // A cutter error must set hasError and show up in both status.detail and the reserved map.
        // InformationMapper.toMap builds that map from the same detail.
        standIn.cutterError = true
        val printer = lanPrinter()
        await(printer.openAsync())
        val status = await(printer.getStatusAsync())
        assertTrue(status.hasError)
        assertTrue(status.paperNearEmpty)
        assertFalse(status.coverOpen)
        assertTrue(status.detail.cutterError)
        assertEquals(true, status.getReserved()["cutterError"])
        await(printer.closeAsync())
    }

    @Test
    fun rawDataReachesThePrinter() {
        standIn.startLan()
        val printer = lanPrinter()
        await(printer.openAsync())
        await(printer.printRawDataAsync("Hello\n".toByteArray().toList()))
        assertArrayEquals("Hello\n".toByteArray(), standIn.printedBytes())
        await(printer.closeAsync())
    }

    @Test
    fun aCommandIsPrinted() {
        standIn.startLan()
        val printer = lanPrinter()
        await(printer.openAsync())
        await(printer.printAsync("Receipt\n"))
        // Plain text in the command comes out unchanged.
        assertEquals("Receipt\n", String(standIn.printedBytes()))
        await(printer.closeAsync())
    }

    @Test
    fun aTemplateIsFilledFromFieldDataThatFits() {
        standIn.startLan()
        val printer = lanPrinter()
        await(printer.openAsync())
        // The escaped dollar stops Kotlin from interpolating, so the template literally holds
        // ${total}.
        printer.template = "Total: \${total}\n"
        // Field data is newline-separated key=value lines, and unused keys such as item are
        // ignored, giving "Total: 100" and a newline.
        await(printer.printAsync("item=tea\ntotal=100"))
        assertEquals("Total: 100\n", String(standIn.printedBytes()))
        // Data without total fails with TemplateFieldNotFound, and a line with no = fails with
        // TemplateFieldDataInvalid.
        val missing = assertThrows(StarIO10ArgumentException::class.java) { await(printer.printAsync("price=100")) }
        assertEquals(StarIO10ErrorCode.TemplateFieldNotFound, missing.errorCode)
        val unreadable = assertThrows(StarIO10ArgumentException::class.java) { await(printer.printAsync("total 100")) }
        assertEquals(StarIO10ErrorCode.TemplateFieldDataInvalid, unreadable.errorCode)
        await(printer.closeAsync())
    }

    @Test
    fun spoolJobsArePrintedAndReported() {
        standIn.startLan()
        val printer = lanPrinter()
        await(printer.openAsync())
        val first = await(printer.printAsync("First\n", StarSpoolJobSettings(note = "one")))
        val second = await(printer.printAsync("Second\n", StarSpoolJobSettings(note = "two")))
        // Each print with spool settings returns its own job id.
        assertTrue(first != second)
        assertEquals("First\nSecond\n", String(standIn.printedBytes()))
        // The spool job recorded by the printer carries the printer's MAC address and the calling
        // app's package name.
        assertEquals(standIn.macAddress, standIn.spoolJobs()[0].getString("macAddress"))
        assertEquals(context.packageName, standIn.spoolJobs()[0].getString("applicationName"))
        val status = await(printer.getSpoolJobStatusAsync(second))
        assertEquals(second, status.jobId)
        assertEquals("Printed", status.state)
        assertEquals("two", status.note)
        // The count keeps the newest jobs: 1 gives only second, and 5 gives both in print order.
        assertEquals(listOf(second), await(printer.getSpoolJobStatusListAsync(1)).map { it.jobId })
        assertEquals(listOf(first, second), await(printer.getSpoolJobStatusListAsync(5)).map { it.jobId })
        // Id 99 was never issued, so the lookup fails with SpoolJobNotFound.
        val unknown = assertThrows(StarIO10NotFoundException::class.java) { await(printer.getSpoolJobStatusAsync(99)) }
        assertEquals(StarIO10ErrorCode.SpoolJobNotFound, unknown.errorCode)
        await(printer.closeAsync())
    }

    @Test
    fun configurationIsReadAndChangedBehindItsPassword() {
        standIn.startLan()
        standIn.password = "secret"
        val printer = lanPrinter()
        await(printer.openAsync())
        // Defaults are read without a password, while the current configuration below needs
        // "secret".
        assertEquals(standIn.factoryConfiguration, await(printer.getDefaultStarConfigurationAsync()))
        val changed = JSONObject(await(printer.getStarConfigurationAsync("secret"))).put("paperWidth", 58).toString()
        // The first change of paperWidth to 58 is expected to need a restart, and resending the
        // same JSON is expected to return Success.
        assertEquals(StarConfigurationSetResult.RestartRequired, await(printer.setStarConfigurationAsync(changed)))
        assertEquals(58, JSONObject(await(printer.getStarConfigurationAsync("secret"))).getInt("paperWidth"))
        assertEquals(StarConfigurationSetResult.Success, await(printer.setStarConfigurationAsync(changed)))
        // A wrong password fails as an argument error with PasswordIncorrect.
        val wrong = assertThrows(StarIO10ArgumentException::class.java) { await(printer.getStarConfigurationAsync("guess")) }
        assertEquals(StarIO10ErrorCode.PasswordIncorrect, wrong.errorCode)
        await(printer.closeAsync())
    }

    @Test
    fun aSecondOpenFailsAndAnOpenPortIsInUse() {
        standIn.startLan()
        val printer = lanPrinter()
        await(printer.openAsync())
        val again = assertThrows(StarIO10InvalidOperationException::class.java) { await(printer.openAsync()) }
        assertEquals(StarIO10ErrorMessage.AlreadyOpened.message(), again.message)
        // While one printer holds the connection, another printer for the same address fails with
        // InUse.
        assertThrows(StarIO10InUseException::class.java) { await(lanPrinter().openAsync()) }
        await(printer.closeAsync())
    }

    @Test
    fun anUnsupportedModelFailsAndReleasesThePort() {
        standIn.startLan()
        standIn.model = "LegacyReceipt"
        val printer = lanPrinter()
        // After the failed open the connection must be released, so the same printer opens once
        // the model is supported.
        assertThrows(StarIO10UnsupportedModelException::class.java) { await(printer.openAsync()) }
        standIn.model = "StandardReceipt"
        await(printer.openAsync())
        await(printer.closeAsync())
    }

    @Test
    fun informationGivenToTheConstructorSkipsDetection() {
        standIn.startLan()
        val information = StarPrinterInformation().apply {
            model = StarPrinterModel.MobileReceipt
            emulation = StarPrinterEmulation.EscPosMobile
        }
        val printer = lanPrinter(information)
        await(printer.openAsync())
        // The preset model is kept even though the printer reports StandardReceipt by default, as
        // the detection test shows.
        assertEquals(StarPrinterModel.MobileReceipt, printer.information!!.model)
        await(printer.closeAsync())
    }

    @Test
    fun noPrinterListeningFailsToOpen() {
        // LAN is never started, so nothing answers at 127.0.0.1.
        assertThrows(StarIO10NotFoundException::class.java) { await(lanPrinter().openAsync()) }
    }
}
