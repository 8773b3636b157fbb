import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarConnectionSettings
import com.starmicronics.stario10.StarPrinter
import com.starmicronics.stario10.standin.StandInPrinter
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The library's example: it opens the stand-in printer over LAN, reads its information and status,
 * prints raw data and a command and closes. Run it under Robolectric with the command in the README.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() = runBlocking {
        val standIn = StandInPrinter().startLan()
        val settings = StarConnectionSettings(InterfaceType.Lan, "127.0.0.1")
        val printer = StarPrinter(settings, RuntimeEnvironment.getApplication())

        printer.openAsync().await()
        println("Opened: ${printer.information}")
        println("Status: ${printer.getStatusAsync().await()}")
        printer.printRawDataAsync("Hello, printer!\n".toByteArray().toList()).await()
        printer.printAsync("A command.\n").await()
        println("The printer received: ${String(standIn.printedBytes())}")
        printer.closeAsync().await()
        println("Closed.")
        standIn.stopLan()
    }
}
