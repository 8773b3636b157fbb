package com.starmicronics.stario10

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StarPrinterTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun everyCallBeforeOpenFailsWithNotOpenedAndCloseSucceeds() {
        val printer = StarPrinter(StarConnectionSettings(InterfaceType.Lan, "127.0.0.1"), context)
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
            val e = assertThrows(StarIO10InvalidOperationException::class.java) { runBlocking { call().await() } }
            assertEquals(StarIO10ErrorMessage.NotOpened.message(), e.message)
        }
        runBlocking { printer.closeAsync().await() }
    }
}
