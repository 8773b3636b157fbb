/*
 * Opens a printer connection for exchanging settings, checks that the detected model supports
 * settings, then runs reads, writes and close on that connection. openAsync, writeAsync, readAsync
 * and closeAsync each start a coroutine on a scope backed by a SupervisorJob on the default
 * dispatcher, and each holds the one shared mutex, so their bodies do not overlap. internalOpen
 * opens a raw port, detects printer information unless it is already known, and then wraps the raw
 * port in a setting port and opens it. If any of these steps fails, the raw port is closed and
 * port is cleared. Reads and writes are rejected until opened is true.
 */
package com.starmicronics.stario10

import android.content.Context
import com.starmicronics.stario10.log.Logger
import com.starmicronics.stario10.printersettingport.SettingPort
import com.starmicronics.stario10.printersettingport.SettingPortFactory
import com.starmicronics.stario10.printerspec.PrinterModelSupport
import com.starmicronics.stario10.printerspec.PrinterSpecDetector
import com.starmicronics.stario10.rawport.PortSource
import com.starmicronics.stario10.rawport.RawPort
import com.starmicronics.stario10.util.Stopwatch
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

open class StarPrinterSetting {
    val connectionSettings: StarConnectionSettings
    val context: Context
    /**
     * Because this is a SupervisorJob, one call that fails does not cancel the scope, so later
     * open, read or write calls can still run.
     */
    private val job: CompletableJob = SupervisorJob()
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Default + job)
    private var opened: Boolean = false

    internal var port: SettingPort? = null

    private var mutex: Mutex? = null
    @Synchronized protected fun getMutex(): Mutex { val temp = mutex ?: Mutex() ; mutex = temp ; return temp }

    var information: StarPrinterInformation? = null
        internal set

    /**
     * openAsync hands this value to internalOpen as the whole budget for opening, detecting the
     * model and opening the setting port.
     */
    var openTimeout: Int = 10 * 1000
    var communicationTimeout: Int = 10 * 1000

    @Throws
    open fun internalOpen(timeout: Int) {
        val stopwatch = Stopwatch()
        stopwatch.start()
        // Each stage gets the budget minus the time already spent. For example, with 10000 and
        // 3000 spent opening the raw port, detection gets 7000.
        val rawPort = PortFactory.open(connectionSettings.interfaceType, connectionSettings.identifier, timeout - stopwatch.elapsed().toInt(), context, PortSource.PrinterSetting)
        try {
            val information = detectInformation(rawPort, timeout - stopwatch.elapsed().toInt(), context)
            Logger.of(this).log { "information - $information" }
            // A model can be detected yet not support settings, so this check is made before any
            // setting port is built.
            if (!PrinterModelSupport.isSettingSupported(information.model)) {
                val exception = StarIO10UnsupportedModelException(StarIO10ErrorMessage.NotSupportedModel.message())
                Logger.of(this).log { Logger.describe(exception) }
                throw exception
            }

            // port is assigned before it is opened, so the catch block can reset it if open
            // throws.
            this.port = SettingPortFactory.create(rawPort)
            this.port!!.open(timeout - stopwatch.elapsed().toInt())

            this.information = information
            opened = true
        } catch (exception: Exception) {
            // On any failure the raw port is closed and released from PortFactory, and opened
            // stays false, so openAsync can be tried again.
            rawPort.close()
            PortFactory.close(rawPort)
            this.port = null
            throw exception
        }
    }

    @Throws
    private fun detectInformation(rawPort: RawPort, timeout: Int, context: Context): StarPrinterInformation {
        val stopwatch = Stopwatch()
        stopwatch.start()
        // Reuses information passed to the constructor or kept from an earlier open, and updates
        // that same object in place.
        val information = information ?: StarPrinterInformation()
        val modelDetectionInformation = information.modelDetectionInformation
        // Missing model-detection information counts as complete, so on its own it does not
        // trigger a query.
        val isModelDetectionInformationIncomplete = modelDetectionInformation?.isIncomplete() ?: false
        // Query the printer only when model or emulation is not yet known
        if (information.model == StarPrinterModel.Unknown || information.emulation == StarPrinterEmulation.Unknown || isModelDetectionInformationIncomplete) {
            val printerSpecResult = PrinterSpecDetector.create(rawPort, context)

            printerSpecResult.detect(timeout - stopwatch.elapsed().toInt())
            // If either the model or the emulation is still unknown after detection, the open
            // fails and no information is stored.
            if ((printerSpecResult.modelDetectionInformation.model == StarPrinterModel.Unknown) || (printerSpecResult.emulation == StarPrinterEmulation.Unknown)) {
                val exception = StarIO10UnsupportedModelException(StarIO10ErrorMessage.NotSupportedModel.message())
                Logger.of(this).log { Logger.describe(exception) }
                throw exception
            }
            information.modelDetectionInformation = printerSpecResult.modelDetectionInformation
            information.model = printerSpecResult.modelDetectionInformation.model
            information.emulation = printerSpecResult.emulation
        }

        return information
    }

    val bleRssi: Int
        get() { return information?.bluetoothLEInformation?.rssi() ?: -127 }

    fun openAsync(): Deferred<Unit> {
        Logger.of(this).log { Logger.formatArguments(arrayOf(connectionSettings)) }
        return scope.async {
            getMutex().withLock {
                // A second open while already open is rejected, not repeated.
                if (opened) {
                    val exception = StarIO10InvalidOperationException(StarIO10ErrorMessage.AlreadyOpened.message())
                    Logger.of(this).log { Logger.describe(exception) }
                    throw exception
                }
                internalOpen(openTimeout)
            }
        }
    }

    @Throws
    private fun writeData(data: List<Byte>, timeout: Int) {
        // If port is null, an unknown-error exception is thrown instead of silently skipping the
        // write.
        port?.write(data, timeout) ?: run {
            val exception = StarIO10UnknownException(StarIO10ErrorMessage.unknownErrorMessage())
            Logger.of(this@StarPrinterSetting).log { Logger.describe(exception) }
            throw exception
        }
    }

    fun writeAsync(data: List<Byte>, timeout: Int): Deferred<Unit> {
        return scope.async {
            getMutex().withLock {
                if (!opened) {
                    val exception = StarIO10InvalidOperationException(StarIO10ErrorMessage.NotOpened.message())
                    Logger.of(this).log { Logger.describe(exception) }
                    throw exception
                }
                writeData(data, timeout)
            }
        }
    }

    @Throws
    private fun readData(size: Int): List<Byte> {
        // A null port gives an unknown-error exception in place of an empty result.
        return port?.read(size) ?: run {
            val exception = StarIO10UnknownException(StarIO10ErrorMessage.unknownErrorMessage())
            Logger.of(this@StarPrinterSetting).log { Logger.describe(exception) }
            throw exception
        }
    }

    fun readAsync(size: Int): Deferred<List<Byte>> {
        return scope.async {
            getMutex().withLock {
                if (!opened) {
                    val exception = StarIO10InvalidOperationException(StarIO10ErrorMessage.NotOpened.message())
                    Logger.of(this).log { Logger.describe(exception) }
                    throw exception
                }
                readData(size)
            }
        }
    }

    /**
     * Lets subclasses change the flag directly; this does not take the mutex.
     */
    protected fun setOpened(value: Boolean) {
        this.opened = value
    }

    private fun closeInternal() {
        // The setting port is closed and then released from PortFactory, and opened is cleared so
        // the object can be opened again.
        port?.close()
        port?.let { PortFactory.close(it) }
        opened = false
    }

    protected fun getScope(): CoroutineScope { return scope }

    protected fun isOpened(): Boolean { return opened }

    fun closeAsync(): Deferred<Unit> {
        Logger.of(this).log { Logger.callMessage() }
        return scope.async {
            getMutex().withLock {
                // Closing an object that is not open does nothing and does not throw.
                if (isOpened()) {
                    closeInternal()
                }
            }
        }
    }

    override fun toString(): String {
        return "openTimeout : $openTimeout, communicationTimeout : $communicationTimeout, connectionSettings : {$connectionSettings}, information : {$information}"
    }
    constructor(connectionSettings: StarConnectionSettings, context: Context) {
        this.connectionSettings = connectionSettings
        this.context = context
    }
    /**
     * Information given here lets detectInformation skip querying the printer when model and
     * emulation are already known.
     */
    constructor(information: StarPrinterInformation?, connectionSettings: StarConnectionSettings, context: Context) {
        this.connectionSettings = connectionSettings
        this.information = information
        this.context = context
    }
}
