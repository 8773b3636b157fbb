/*
 * Wraps a connection to a Star printer behind calls that return a Deferred. Each call runs on a
 * private coroutine scope, and all calls take turns on one lazily created Mutex. openAsync finds a
 * raw port, optionally by cycling LAN, USB and Bluetooth routes taken from a connection
 * identifier. It then detects the model and emulation, wraps the port in a PrinterPort and a
 * PrinterControl, and starts the monitor. Every other public call checks the opened flag and
 * forwards to the port or the printer control with its own timeout. Delegates have to be set
 * before opening for the monitor to run, and a monitor error closes the connection.
 */
package com.starmicronics.stario10

import android.content.Context
import android.os.Build
import com.starmicronics.stario10.autoswitchinterface.AutoSwitchInterface
import com.starmicronics.stario10.autoswitchinterface.StarConnectionIdentifier
import com.starmicronics.stario10.command.StarConfigurationArea
import com.starmicronics.stario10.log.Logger
import com.starmicronics.stario10.monitor.MonitorErrorListener
import com.starmicronics.stario10.monitor.PrinterMonitor
import com.starmicronics.stario10.printercontrol.PrinterControl
import com.starmicronics.stario10.printercontrol.PrinterControlFactory
import com.starmicronics.stario10.printerport.PrinterPort
import com.starmicronics.stario10.printerport.PrinterPortFactory
import com.starmicronics.stario10.printerspec.PrinterModelSupport
import com.starmicronics.stario10.printerspec.PrinterSpecDetector
import com.starmicronics.stario10.rawport.RawPort
import com.starmicronics.stario10.spooler.SpoolJobInfo
import com.starmicronics.stario10.starxpandcommand.StarXpandCommandParser
import com.starmicronics.stario10.util.IdentifierNormalizer
import com.starmicronics.stario10.util.Stopwatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Calls can be issued together from any thread, but because each one takes the same Mutex inside
 * its coroutine, they run one at a time.
 */
class StarPrinter {

    /**
     * information may already hold the model, emulation and a stored connection identifier. When
     * these are known and complete, openConnection skips probing the printer and openPortAuto can
     * reuse the identifier.
     */
    constructor(information: StarPrinterInformation?, connectionSettings: StarConnectionSettings, context: Context) {
        this.connectionSettings = connectionSettings
        this.context = context
        this.information = information
    }

    /**
     * Leaves information null, so the first open always probes model and emulation, and auto
     * switching starts from the connection settings alone.
     */
    @Suppress("Unused")
    constructor(connectionSettings: StarConnectionSettings, context: Context) {
        this.connectionSettings = connectionSettings
        this.context = context
    }

    /**
     * Both are set by openConnection, and printer is built on top of port. Print, spool and
     * configuration calls go through printer, while status is read from port.
     */
    private var printer: PrinterControl? = null
    private var port: PrinterPort? = null

    /// Use this property only from getMonitor()
    private var monitor: PrinterMonitor? = null

    /**
     * Created on first use by getMutex and handed to the monitor. kotlinx Mutex is not reentrant,
     * so code that already holds it must not await another public call of this object.
     */
    private var mutex: Mutex? = null

    val connectionSettings: StarConnectionSettings
    val context: Context
    /**
     * Each delegate setter creates the monitor if needed and forwards the delegate. openConnection
     * only configures a monitor that already exists, so at least one delegate has to be set before
     * openAsync for monitoring to run.
     */
    var printerDelegate: PrinterDelegate? = null
        set(value) {
            field = value
            getMonitor().setPrinterDelegate(value)
        }
    var drawerDelegate: DrawerDelegate? = null
        set(value) {
            field = value
            getMonitor().setDrawerDelegate(value)
        }
    var inputDeviceDelegate: InputDeviceDelegate? = null
        set(value) {
            field = value
            getMonitor().setInputDeviceDelegate(value)
        }
    var displayDelegate: DisplayDelegate? = null
        set(value) {
            field = value
            getMonitor().setDisplayDelegate(value)
        }
    /**
     * Passed along with every text command to StarXpandCommandParser.parse, in both printAsync
     * overloads.
     */
    var template: String? = null
    /**
     * Time budgets handed down to the port layer. openTimeout is split across all open steps by
     * one Stopwatch, getStatusTimeout also covers the spool status queries, and
     * starConfigurationTimeout covers reading and writing configuration.
     */
    var openTimeout: Int = 10000
    var getStatusTimeout: Int = 5000
    var printTimeout: Int = 30000
    var starConfigurationTimeout: Int = 90000

    /**
     * Filled in place by detectInformation and stored by openConnection. A later open on the same
     * object therefore reuses the detected model and the connection identifier found by auto
     * switching.
     */
    @Suppress("Unused")
    var information: StarPrinterInformation? = null
        private set

    /**
     * Reset to an empty detail at the start of every public call. Only a failed auto-switch open
     * fills it, with the last StarIO10Exception seen per interface.
     */
    @Suppress("Unused")
    var errorDetail: StarIO10ErrorDetail = StarIO10ErrorDetail()
        private set

    /// Set this property only from openConnection() and closePort()
    private var opened = false
    /**
     * A SupervisorJob keeps one failed call from cancelling the scope, so later calls still run
     * after an exception.
     */
    private val supervisorJob = SupervisorJob()
    private val scope = CoroutineScope(Dispatchers.Default + supervisorJob)

    /**
     * Synchronized so that two threads racing on first use cannot each create a different Mutex,
     * which would let their calls overlap.
     */
    @Synchronized
    private fun getMutex(): Mutex {
        this.mutex = this.mutex ?: Mutex()
        return this.mutex!!
    }

    /**
     * Called from the delegate setters. openConnection and closePort read monitor directly, so
     * they never create one.
     */
    private fun getMonitor(): PrinterMonitor {
        this.monitor = this.monitor ?: PrinterMonitor(this.getMutex())
        return this.monitor!!
    }

    /**
     * Open connection to printer.
     *
     * @return Nothing.
     * @exception StarIO10InvalidOperationException Thrown when the appication attempts invalid operation.
     * @exception StarIO10ArgumentException Thrown when the interface type is not supported.
     * @exception StarIO10CommunicationException Thrown when a communication error occurs.
     * @exception StarIO10UnsupportedModelException Thrown when the printer model is not supported.
     * @exception StarIO10UnknownException Thrown when an unknown error occurs
     */
    fun openAsync(): Deferred<Unit> {
        // The settings are logged before the work is queued. The lock is taken inside the
        // coroutine, so the returned Deferred waits behind any call already running.
        Logger.of(this).log { Logger.formatArguments(arrayOf<Any?>(this.connectionSettings)) }
        return this.scope.async {
            this@StarPrinter.getMutex().withLock {
                this@StarPrinter.errorDetail = StarIO10ErrorDetail()
                // A second open without a close is rejected instead of replacing the live port.
                if (this@StarPrinter.opened)
                {
                    val exception = StarIO10InvalidOperationException(StarIO10ErrorMessage.AlreadyOpened.message())
                    Logger.of(this).log { exception.toString() }
                    throw exception
                }

                // opened turns true only when openConnection finishes, so a failed open leaves the
                // object ready for another attempt.
                this@StarPrinter.openConnection(this@StarPrinter.openTimeout)
            }
        }
    }

    private fun openConnection(timeout: Int) {
        // One stopwatch covers the whole open, and each step gets what is left. For example, with
        // openTimeout 10000 and 3500 used by auto switching, detection gets at most 6500.
        val timer = Stopwatch()
        timer.start()

        var port: RawPort? = null

        // openPortAuto returns null when no identifier can be resolved. Both that case and a
        // disabled auto switch fall through to a plain open by the configured interface and
        // identifier.
        if (this.connectionSettings.autoSwitchInterface)
        {
            port = this.openPortAuto(timeout - timer.elapsed().toInt(), this.context)
        }

        port = port ?: PortFactory.open(this.connectionSettings.interfaceType, this.connectionSettings.identifier,
            timeout - timer.elapsed().toInt(), this.context)

        // From here on any failure must release the raw port, so the catch closes it and clears
        // this.port before rethrowing.
        try {
            val info = this.detectInformation(port, timeout - timer.elapsed().toInt(), this.context)
            port.fillInformation(info)
            Logger.of(this).log { info.toString() }

            // Checked after detection, so a printer that answers but is not supported is closed by
            // the catch below.
            if (!PrinterModelSupport.isSupportedModel(info.model)) {
                val exception = StarIO10UnsupportedModelException(StarIO10ErrorMessage.NotSupportedModel.message())
                Logger.of(this).log { exception.toString() }
                throw exception
            }

            // The PrinterPort wrapper is chosen from emulation and model. It is stored before it
            // opens, and open gets only the remaining budget.
            val printerPort = PrinterPortFactory.create(port, info.emulation, info.model)
            this.port = printerPort
            printerPort.open(timeout - timer.elapsed().toInt())

            // Runs only when the model supports auto switching and the settings ask for it. The
            // printer is queried for all its identifiers, the result is tagged with the identifier
            // the app used, and it is saved through the context so later opens can try the other
            // routes.
            if (PrinterModelSupport.isAutoSwitchInterfaceSupported(info.model) && this.connectionSettings.autoSwitchInterface) {
                // complete the AutoSwitchInterface notation
                val connectionIdentifier = AutoSwitchInterface.detect(this.port!!, timeout - timer.elapsed().toInt())
                connectionIdentifier.specifiedIdentifier = this.connectionSettings.identifier
                AutoSwitchInterface.store(connectionIdentifier, this.context)

                info.connectionIdentifier = connectionIdentifier
            }

            // Stored only after every check has passed. detectInformation may already have updated
            // the same object in place.
            this.information = info

            this.printer = PrinterControlFactory.create(printerPort, info.model)

            // Only a monitor that a delegate setter created is given the port and started here.
            this.monitor?.setPort(printerPort)
            // A monitor error closes the connection from a new coroutine. That coroutine takes the
            // mutex and checks opened again, so the close cannot run in the middle of a public
            // call and does nothing if closeAsync already ran.
            this.monitor?.setErrorListener(object: MonitorErrorListener {
                override fun onError(e: StarIO10Exception) {
                    this@StarPrinter.scope.launch {
                        this@StarPrinter.getMutex().withLock {
                            if (this@StarPrinter.opened) {
                                this@StarPrinter.closePort()
                            }
                        }
                    }
                }
            })
            this.monitor?.setModel(info.model)
            this.monitor?.start()
        } catch (e: Exception) {
            port.close()
            PortFactory.close(port)
            this.port = null
            throw e
        }

        // Reached only when every step succeeded; any exception above leaves opened false.
        this.opened = true
    }

    /**
     * Prefers the identifier kept from an earlier open when all its fields are set, and otherwise
     * resolves one. Returns null when resolution yields nothing, and a failure to open every route
     * ends in an exception from openPortByInterface.
     */
    private fun openPortAuto(timeout: Int, context: Context): RawPort? {
        val info = this.information

        val connectionIdentifier = if (info != null && info.connectionIdentifier.allIdentifierSet()) {
            info.connectionIdentifier
        } else {
            this.resolveConnectionIdentifier(context)
        }

        return connectionIdentifier?.let {
            this.openPortByInterface(
                this.connectionSettings.interfaceType,
                this.connectionSettings.identifier, it, timeout, context
            )
        }
    }

    /**
     * First asks AutoSwitchInterface to resolve the identifier stored in information. If that
     * yields nothing, it builds a new identifier from the configured one and resolves that
     * instead. The result may still be null.
     */
    private fun resolveConnectionIdentifier(context: Context): StarConnectionIdentifier? {
        val info = this.information
        val connectionIdentifierDetected = info?.let {
            AutoSwitchInterface.resolve(it.connectionIdentifier, context)
        }
        if (connectionIdentifierDetected != null) {
            return connectionIdentifierDetected
        } else {
            val connectionIdentifier = StarConnectionIdentifier()

            // The configured identifier goes into the field that matches the interface: Lan fills
            // macAddress, Bluetooth fills bluetoothAddress and Usb fills usbSerialNumber. Any
            // other type, BluetoothLE included, throws StarIO10ArgumentException.
            when (this.connectionSettings.interfaceType) {
                InterfaceType.Lan -> {
                    connectionIdentifier.macAddress = this.connectionSettings.identifier
                }
                InterfaceType.Bluetooth -> {
                    connectionIdentifier.bluetoothAddress = this.connectionSettings.identifier
                }
                InterfaceType.Usb -> {
                    connectionIdentifier.usbSerialNumber = this.connectionSettings.identifier
                }
                else -> {
                    val e = StarIO10ArgumentException(StarIO10ErrorMessage.NotSupportedInterface.message())
                    Logger.of(this).log { e.toString() }
                    throw e
                }
            }

            connectionIdentifier.specifiedIdentifier = this.connectionSettings.identifier
            // The identifier is normalized before resolve, and whatever resolve returns, null
            // included, goes back to openPortAuto.
            connectionIdentifier.unifyFormat()

            return AutoSwitchInterface.resolve(connectionIdentifier, context)
        }
    }

    /**
     * Tries every route in rounds: the base interface first, then USB, Bluetooth and LAN. It skips
     * the base and any route marked UNAVAILABLE, and returns the first port that opens. For
     * example, with a Bluetooth base it tries Bluetooth, then USB by serial number, then the MAC
     * addresses over LAN.
     */
    private fun openPortByInterface(baseInterfaceType: InterfaceType, baseIdentifier: String,
                                    connectionIdentifier: StarConnectionIdentifier, timeout: Int,
                                    context: Context): RawPort {
        val timer = Stopwatch()
        timer.start()

        val macAddress = connectionIdentifier.macAddress
        val macAddressWlan = connectionIdentifier.wlanMacAddress
        val bluetoothAddress = connectionIdentifier.bluetoothAddress
        val usbSerialNumber = connectionIdentifier.usbSerialNumber

        // All four fields must have been resolved, even if only to UNAVAILABLE. A null field means
        // the identifier cannot drive the rounds below.
        if (macAddress == null || macAddressWlan == null || bluetoothAddress == null || usbSerialNumber == null) {
            val e = StarIO10UnknownException(StarIO10ErrorMessage.unknownErrorMessage())
            Logger.of(this).log { e.toString() }
            throw e
        }

        var port: RawPort? = null
        // Holds the last StarIO10Exception per interface. An entry stays null for a route never
        // tried or one that failed with another exception type. The whole map becomes errorDetail
        // on failure.
        val exceptions = mutableMapOf<InterfaceType, StarIO10Exception?>(
            InterfaceType.Lan to null, InterfaceType.Bluetooth to null,
            InterfaceType.Usb to null, InterfaceType.BluetoothLE to null)

        // Retry every interface with a longer timeout each round until a port opens or the time is up
        var i = 0
        // Each attempt's budget grows by 1000 per round, starting at 1000 for LAN and 2000 for the
        // other routes, so round 2 gives LAN 3000 and USB 4000. A budget that would run past the
        // timeout is cut to what remains: with timeout 10000 and 8500 elapsed, a 4000 attempt gets
        // 1500.
        while (true) {
            if (baseInterfaceType == InterfaceType.Lan) {
                try {
                    var length = (1000 * i) + 1000
                    if (timer.elapsed() + length > timeout) {
                        length = timeout - timer.elapsed().toInt()
                    }

                    // The configured identifier is always tried. MAC and WLAN MAC are added only
                    // when known and different from the normalized base, so one address is not
                    // dialled twice in parallel.
                    val baseSearchIdentifier = IdentifierNormalizer.normalize(baseIdentifier)
                    val identifiers = arrayListOf(baseIdentifier)
                    if (macAddress != UNAVAILABLE && macAddress != baseSearchIdentifier) {
                        identifiers.add(macAddress)
                    }
                    if (macAddressWlan != UNAVAILABLE && macAddressWlan != baseSearchIdentifier) {
                        identifiers.add(macAddressWlan)
                    }

                    // All LAN candidates are opened at the same time, and the first to connect
                    // wins.
                    port = openPortByIdentifiers(InterfaceType.Lan, identifiers, length, context)
                } catch (e: StarIO10Exception) {
                    exceptions[baseInterfaceType] = e
                } catch (e: Exception) {
                    // other failures are not recorded
                }
            } else {
                try {
                    var length = (1000 * i) + 2000
                    if (timer.elapsed() + length > timeout) {
                        length = timeout - timer.elapsed().toInt()
                    }

                    // A base other than LAN, such as BluetoothLE, is opened by the configured
                    // identifier alone.
                    port = PortFactory.open(baseInterfaceType, baseIdentifier, length, context)
                } catch (e: StarIO10Exception) {
                    exceptions[baseInterfaceType] = e
                } catch (e: Exception) {
                    // other failures are not recorded
                }
            }

            // Every attempt is followed by the same check: stop on success, or once elapsed time
            // strictly exceeds the timeout.
            if (port != null) {
                break
            } else if (timeout < timer.elapsed()) {
                break
            }

            // USB by serial number comes next, unless USB is the base, which was already tried at
            // the top of the round.
            if (baseInterfaceType != InterfaceType.Usb) {
                if (usbSerialNumber != UNAVAILABLE) {
                    try {
                        var length = (1000 * i) + 2000
                        if (timer.elapsed() + length > timeout) {
                            length = timeout - timer.elapsed().toInt()
                        }

                        port = PortFactory.open(InterfaceType.Usb, usbSerialNumber, length, context)
                    } catch (e: StarIO10Exception) {
                        exceptions[InterfaceType.Usb] = e
                    } catch (e: Exception) {
                        // other failures are not recorded
                    }
                }
            }

            if (port != null) {
                break
            } else if (timeout < timer.elapsed()) {
                break
            }

            // Bluetooth by address follows, unless Bluetooth is the base or its address is
            // UNAVAILABLE.
            if (baseInterfaceType != InterfaceType.Bluetooth) {
                if (bluetoothAddress != UNAVAILABLE) {
                    try {
                        var length = (1000 * i) + 2000
                        if (timer.elapsed() + length > timeout) {
                            length = timeout - timer.elapsed().toInt()
                        }

                        port = PortFactory.open(InterfaceType.Bluetooth, bluetoothAddress, length, context)
                    } catch (e: StarIO10Exception) {
                        exceptions[InterfaceType.Bluetooth] = e
                    } catch (e: Exception) {
                        // other failures are not recorded
                    }
                }
            }

            if (port != null) {
                break
            } else if (timeout < timer.elapsed()) {
                break
            }

            // When LAN is not the base, both known MAC addresses are tried together. If both are
            // UNAVAILABLE, the list is empty, openPortByIdentifiers throws
            // StarIO10UnknownException, and the throw is caught here like any other failed
            // attempt.
            if (baseInterfaceType != InterfaceType.Lan) {
                try {
                    var length = (1000 * i) + 1000
                    if (timer.elapsed() + length > timeout) {
                        length = timeout - timer.elapsed().toInt()
                    }

                    val identifiers = arrayListOf<String>()
                    if (macAddress != UNAVAILABLE) {
                        identifiers.add(macAddress)
                    }
                    if (macAddressWlan != UNAVAILABLE) {
                        identifiers.add(macAddressWlan)
                    }

                    port = openPortByIdentifiers(InterfaceType.Lan, identifiers, length, context)
                } catch (e: StarIO10Exception) {
                    exceptions[InterfaceType.Lan] = e
                } catch (e: Exception) {
                    // other failures are not recorded
                }
            }

            if (port != null) {
                break
            } else if (timeout < timer.elapsed()) {
                break
            }

            // The next round retries every route with a budget 1000 larger.
            i++
        }

        // Reached only when time ran out with no port. The per-interface exceptions are exposed
        // through errorDetail, and a generic open failure is thrown.
        if (port == null) {
            this.errorDetail = StarIO10ErrorDetail().apply {
                this.autoSwitchInterfaceOpenErrors = exceptions
            }

            val e = StarIO10CommunicationException(StarIO10ErrorMessage.OpenFailed.message())
            Logger.of(this).log { e.toString() }
            throw e
        }
        return port
    }

    /**
     * Opens one interface on several identifiers at once and returns the first port that opens.
     * The calling thread blocks until every attempt has ended.
     */
    private fun openPortByIdentifiers(interfaceType: InterfaceType, identifiers: List<String>,
                                      timeout: Int, context: Context): RawPort {
        val jobs = ArrayList<Job>()
        val mutexJobs = ReentrantLock()

        val ports = ArrayList<RawPort>()
        val mutexPorts = ReentrantLock()

        val errors = ArrayList<StarIO10Exception>()
        val mutexErrors = ReentrantLock()

        // Search specified interface
        // launch coroutine to open the each devices' port(coroutine)
        identifiers.forEach { identifier ->
            val supervisorJob = SupervisorJob()

            // Each identifier gets its own SupervisorJob, registered before its launch. A winning
            // attempt can cancel the others through it, and each attempt marks itself finished by
            // cancelling its own job.
            mutexJobs.withLock {
                jobs.add(supervisorJob)
            }

            CoroutineScope(Dispatchers.Default + supervisorJob).launch {
                try {
                    // Timeouts, unsupported models and invalid responses are dropped without a
                    // trace. In-use and other StarIO10Exceptions are kept for the error choice
                    // below. Any null result ends this attempt.
                    val port = try {
                        PortFactory.open(interfaceType, identifier, timeout, context)
                    } catch (e: StarIO10TimeoutException) {
                        // skip allowable exceptions
                        null
                    } catch (e: StarIO10InUseException) {
                        mutexErrors.withLock {
                            errors.add(e)
                        }
                        null
                    } catch (e: StarIO10UnsupportedModelException) {
                        // skip allowable exceptions
                        null
                    } catch (e: StarIO10InvalidResponseException) {
                        // skip allowable exceptions
                        null
                    } catch (e: StarIO10Exception) {
                        mutexErrors.withLock {
                            errors.add(e)
                        }
                        null
                    } ?: return@launch

                    // mutexJobs is held around the port check, so picking the winner and
                    // cancelling the rest happen as one step. An attempt that opens later finds
                    // the list non-empty and closes its own port.
                    var needsClose = false
                    mutexJobs.withLock {
                        // keep only the first opened port
                        mutexPorts.withLock {
                            if (ports.isEmpty()) {
                                ports.add(port)
                            } else {
                                needsClose = true
                            }
                        }

                        if (!needsClose) {
                            // cancel all other coroutines
                            val otherCoroutines = jobs.filter()
                            {
                                it != supervisorJob
                            }
                            otherCoroutines.forEach { job ->
                                job.cancel()
                            }
                        }
                    }
                    // Extra ports are closed after both locks are released.
                    if (needsClose) {
                        PortFactory.close(port)
                    }
                } finally {
                    // finish this job so that the waiting loop below can go on
                    supervisorJob.cancel()
                }
            }
        }

        // serialize coroutine
        jobs.forEach { job ->
            while (true) {
                // Polls every 10 ms on the calling thread until the job is no longer active. A job
                // stops being active when its own finally cancels it or a winner cancels it.
                if (!job.isActive) {
                    break
                }
                Thread.sleep(10)
            }
        }

        // rethrow exception (if it is needed)
        ports.size.let {
            // A port counts as success even if other attempts recorded errors.
            if (it > 0) {
                mutexPorts.withLock {
                    return ports[0]
                }
            } else {
                mutexErrors.withLock {
                    // Picks the error to rethrow. It takes the first error that is neither
                    // not-found nor the plain in-use-by-another-process case with ErrorCode.None;
                    // failing that, the first that is not that in-use case; failing that, any
                    // error. With nothing recorded it throws StarIO10UnknownException, which
                    // happens when every attempt timed out or the list was empty. For example,
                    // [NotFound, InUse by another process] yields NotFound.
                    val firstError = errors.firstOrNull {
                        !(it is StarIO10NotFoundException
                                || it is StarIO10InUseException
                                    && it.message == StarIO10ErrorMessage.TheDeviceIsInUseByAnotherProcess.message()
                                    && it.errorCode == StarIO10ErrorCode.None)
                    } ?:
                    errors.firstOrNull {
                        !(it is StarIO10InUseException
                                && it.message == StarIO10ErrorMessage.TheDeviceIsInUseByAnotherProcess.message()
                                && it.errorCode == StarIO10ErrorCode.None)
                    } ?:
                    errors.firstOrNull() ?:
                    run {
                        val e = StarIO10UnknownException(StarIO10ErrorMessage.unknownErrorMessage())
                        Logger.of(this).log { e.toString() }
                        throw e
                    }
                    throw firstError
                }
            }
        }
    }

    /**
     * Close connection to printer.
     *
     * @return Nothing.
     */
    fun closeAsync(): Deferred<Unit> {
        // Closing an object that is not open does nothing and raises no error.
        Logger.of(this).log { Logger.formatArguments(emptyArray()) }
        return this.scope.async {
            this@StarPrinter.getMutex().withLock {
                this@StarPrinter.errorDetail = StarIO10ErrorDetail()
                if (this@StarPrinter.opened) {
                    this@StarPrinter.closePort()
                }
            }
        }
    }

    /**
     * Called with the mutex held, from closeAsync and from the monitor error path. It stops the
     * monitor first, then releases the port through the port itself and through PortFactory. port
     * and printer keep their references until the next open replaces them, and the opened flag
     * blocks their use in between.
     */
    private fun closePort() {
        this.monitor?.stop()
        this.port?.close()
        this.port?.let { PortFactory.close(it) }
        this.opened = false
    }

    /**
     * Get printer's status.
     *
     * @return A [Deferred] containing a [StarPrinterStatus] for status of the printer
     * @exception StarIO10InvalidOperationException Thrown when the appication attempts invalid operation.
     * @exception StarIO10UnknownException Thrown when an unknown error occurs.
     */
    fun getStatusAsync(): Deferred<StarPrinterStatus> {
        // Requires an open connection and uses getStatusTimeout.
        Logger.of(this).log { Logger.formatArguments(emptyArray()) }
        return this.scope.async {
            this@StarPrinter.getMutex().withLock {
                this@StarPrinter.errorDetail = StarIO10ErrorDetail()
                if (!this@StarPrinter.opened) {
                    val exception = StarIO10InvalidOperationException(StarIO10ErrorMessage.NotOpened.message())
                    Logger.of(this).log { exception.toString() }
                    throw exception
                }

                this@StarPrinter.getStatus(this@StarPrinter.getStatusTimeout)
            }
        }
    }

    private fun getStatus(timeout: Int): StarPrinterStatus {
        // Status is read straight from the PrinterPort rather than the PrinterControl. A null port
        // maps to StarIO10UnknownException.
        return this.port?.getStatus(timeout) ?: run {
            val exception = StarIO10UnknownException(StarIO10ErrorMessage.unknownErrorMessage())
            Logger.of(this).log { exception.toString() }
            throw exception
        }
    }

    /**
     * Print your expression use text format.
     *
     * @param command Expression data use text format.
     * @return A [Deferred]
     * @exception StarIO10InvalidOperationException Thrown when the appication attempts invalid operation.
     * @exception StarIO10UnknownException Thrown when an unknown error occurs.
     */
    fun printAsync(command: String): Deferred<Unit> {
        // The whole command text is logged before the call is queued.
        Logger.of(this).log { Logger.formatArguments(arrayOf<Any?>(command)) }
        return this.scope.async {
            this@StarPrinter.getMutex().withLock {
                this@StarPrinter.errorDetail = StarIO10ErrorDetail()
                if (!this@StarPrinter.opened) {
                    val exception = StarIO10InvalidOperationException(StarIO10ErrorMessage.NotOpened.message())
                    Logger.of(this).log { exception.toString() }
                    throw exception
                }

                // opened turns true only after information is assigned, so this branch covers an
                // information that is missing even though the connection is open.
                val information = this@StarPrinter.information ?: run {
                    val exception = StarIO10UnknownException(StarIO10ErrorMessage.unknownErrorMessage())
                    Logger.of(this).log { exception.toString() }
                    throw exception
                }

                // The same text produces different bytes for different emulations and models, so
                // this relies on the detection stored at open.
                val commands = StarXpandCommandParser(information.emulation, information.model)
                    .parse(command, this@StarPrinter.template)

                this@StarPrinter.sendRawData(commands.toList(), this@StarPrinter.printTimeout)
            }
        }
    }

    /**
     * Detect the model and emulation of the printer when they are not known yet.
     *
     * @param port The [RawPort] instance to communicate printers.
     * @param timeout Waiting time for communication between applications and printers.
     * @param context [Context] used for the detection.
     * @return The [StarPrinterInformation] of the printer.
     * @exception StarIO10UnsupportedModelException Thrown when the model or emulation can not be detected.
     */
    private fun detectInformation(port: RawPort, timeout: Int, context: Context): StarPrinterInformation {
        val timer = Stopwatch()
        timer.start()

        // When information was passed in or kept from an earlier open, that same object is updated
        // in place.
        val information = this.information ?: StarPrinterInformation()

        val detectionInformation = information.modelDetectionInformation
        // Missing detection data counts as complete, so a known model and emulation alone are
        // enough to skip probing.
        val isModelDetectionInformationIncomplete = if (detectionInformation != null) {
            detectionInformation.isIncomplete()
        } else {
            false
        }

        if (information.model == StarPrinterModel.Unknown
            || information.emulation == StarPrinterEmulation.Unknown
            || isModelDetectionInformationIncomplete)
        {
            // Probing gets whatever is left of the open budget. If model or emulation is still
            // Unknown afterwards, the printer is reported as unsupported.
            val printerSpecResult = PrinterSpecDetector.create(port, context)
            printerSpecResult.detect(timeout - timer.elapsed().toInt())

            if (printerSpecResult.modelDetectionInformation.model == StarPrinterModel.Unknown
                || printerSpecResult.emulation == StarPrinterEmulation.Unknown) {
                val exception = StarIO10UnsupportedModelException(StarIO10ErrorMessage.NotSupportedModel.message())
                Logger.of(this).log { exception.toString() }
                throw exception
            }

            // All three fields are overwritten together, so model and emulation always match the
            // detection data they came from.
            information.modelDetectionInformation = printerSpecResult.modelDetectionInformation
            information.model = printerSpecResult.modelDetectionInformation.model
            information.emulation = printerSpecResult.emulation
        }

        return information
    }

    /**
     * Print your expression as a spool job.
     *
     * @param command Expression data use text format.
     * @param starSpoolJobSettings Spool job settings(for StarIO10)
     * @return A [Deferred] containing a [Int] for the job id of the print
     * @exception StarIO10InvalidOperationException Thrown when the appication attempts invalid operation.
     * @exception StarIO10UnknownException Thrown when an unknown error occurs.
     */
    fun printAsync(command: String, starSpoolJobSettings: StarSpoolJobSettings): Deferred<Int> {
        // Parses the text the same way as the plain print, but sends the bytes as a spool job. The
        // Deferred yields the job id returned by PrinterControl.spool.
        Logger.of(this).log { Logger.formatArguments(arrayOf<Any?>(command)) }
        return this.scope.async {
            this@StarPrinter.getMutex().withLock {
                this@StarPrinter.errorDetail = StarIO10ErrorDetail()
                if (!this@StarPrinter.opened) {
                    val exception = StarIO10InvalidOperationException(StarIO10ErrorMessage.NotOpened.message())
                    Logger.of(this).log { exception.toString() }
                    throw exception
                }

                val information = this@StarPrinter.information ?: run {
                    val exception = StarIO10UnknownException(StarIO10ErrorMessage.unknownErrorMessage())
                    Logger.of(this).log { exception.toString() }
                    throw exception
                }

                val commands = StarXpandCommandParser(information.emulation, information.model)
                    .parse(command, this@StarPrinter.template)

                return@withLock this@StarPrinter.spoolJob(commands.toList(), starSpoolJobSettings, this@StarPrinter.printTimeout)
            }
        }
    }

    /**
     * Send raw data to printer.
     *
     * @param data Raw data to send.
     * @return A [Deferred]
     * @exception StarIO10InvalidOperationException Thrown when the appication attempts invalid operation.
     * @exception StarIO10UnknownException Thrown when an unknown error occurs.
     */
    fun printRawDataAsync(data: List<Byte>): Deferred<Unit> {
        // The bytes reach the printer unchanged, with no parser and no template, and share
        // printTimeout with text printing.
        Logger.of(this).log { Logger.formatArguments(arrayOf<Any?>(data)) }
        return this.scope.async {
            this@StarPrinter.getMutex().withLock {
                this@StarPrinter.errorDetail = StarIO10ErrorDetail()
                if (!this@StarPrinter.opened) {
                    val exception = StarIO10InvalidOperationException(StarIO10ErrorMessage.NotOpened.message())
                    Logger.of(this).log { exception.toString() }
                    throw exception
                }

                this@StarPrinter.sendRawData(data, this@StarPrinter.printTimeout)
            }
        }
    }

    @Suppress("SpellCheckingInspection")
    private fun sendRawData(data: List<Byte>, timeout: Int) {
        // printer is null only until an open succeeds, so this throw covers calls made before
        // then.
        this.printer?.send(data, timeout) ?: run {
            val exception = StarIO10UnknownException(StarIO10ErrorMessage.unknownErrorMessage())
            Logger.of(this).log { exception.toString() }
            throw exception
        }
    }

    /**
     * Describes the sending device for the spool entry. The app name is its label, or the package
     * name when labelRes is 0. The device name comes from Build.MODEL, and the OS version is the
     * word Android followed by Build.VERSION.RELEASE with no space.
     */
    private fun spoolJob(data: List<Byte>, starSpoolJobSettings: StarSpoolJobSettings, timeout: Int): Int {
        return this.printer?.let {
            @Suppress("SpellCheckingInspection")
            val applicationInfo = this.context.applicationInfo
            @Suppress("SpellCheckingInspection")
            val applicationLabelResId = applicationInfo.labelRes
            val applicationName =
                if (applicationLabelResId != 0) {
                    this.context.getString(applicationLabelResId)
                } else {
                    applicationInfo.packageName
                }

            val model = Build.MODEL
            val osVersion = "Android${Build.VERSION.RELEASE}"

            @Suppress("SpellCheckingInspection")
            val macAddress = if (this.connectionSettings.interfaceType == InterfaceType.Lan) {
                this.port?.rawPort()?.address()?.let { IdentifierNormalizer.normalize(it) }.toString()
            } else {
                ""
            }

            @Suppress("SpellCheckingInspection")
            val spoolJobInfo =
                SpoolJobInfo(
                    ipAddress = "",
                    applicationName = applicationName,
                    deviceName = model,
                    osVersionName = osVersion,
                    macAddress = macAddress)

            it.spool(data, starSpoolJobSettings, spoolJobInfo, timeout)
        } ?: run {
            val exception = StarIO10UnknownException(StarIO10ErrorMessage.unknownErrorMessage())
            Logger.of(this).log { exception.toString() }
            throw exception
        }
    }

    /**
     * Get printer's status of spool jobs.
     *
     * @param jobId The id of the spool job.
     * @return A [Deferred] containing a [StarSpoolJobStatus] for spool status
     * @exception StarIO10InvalidOperationException Thrown when the appication attempts invalid operation.
     * @exception StarIO10UnknownException Thrown when an unknown error occurs.
     */
    fun getSpoolJobStatusAsync(jobId: Int): Deferred<StarSpoolJobStatus> {
        // Requires an open connection and uses getStatusTimeout, like getStatusAsync.
        Logger.of(this).log { Logger.formatArguments(arrayOf<Any?>(jobId)) }
        return this.scope.async {
            this@StarPrinter.getMutex().withLock {
                this@StarPrinter.errorDetail = StarIO10ErrorDetail()
                if (!this@StarPrinter.opened) {
                    val exception = StarIO10InvalidOperationException(StarIO10ErrorMessage.NotOpened.message())
                    Logger.of(this).log { exception.toString() }
                    throw exception
                }

                this@StarPrinter.getSpoolJobStatus(jobId, this@StarPrinter.getStatusTimeout)
            }
        }
    }

    private fun getSpoolJobStatus(jobId: Int, timeout: Int): StarSpoolJobStatus {
        return this.printer?.getSpoolJobStatus(jobId, timeout) ?: run {
            val exception = StarIO10UnknownException(StarIO10ErrorMessage.unknownErrorMessage())
            Logger.of(this).log { exception.toString() }
            throw exception
        }
    }

    /**
     * Get printer's status of spool jobs.
     *
     * @param count The number of job id to want to get completion and waiting spool list.
     * @return A [Deferred] containing a [List] of [StarSpoolJobStatus] for spool job list
     * @exception StarIO10InvalidOperationException Thrown when the appication attempts invalid operation.
     * @exception StarIO10UnknownException Thrown when an unknown error occurs.
     */
    fun getSpoolJobStatusListAsync(count: Int): Deferred<List<StarSpoolJobStatus>> {
        // count is passed on as the number of spool jobs to fetch.
        Logger.of(this).log { Logger.formatArguments(arrayOf<Any?>(count)) }
        return this.scope.async {
            this@StarPrinter.getMutex().withLock {
                this@StarPrinter.errorDetail = StarIO10ErrorDetail()
                if (!this@StarPrinter.opened) {
                    val exception = StarIO10InvalidOperationException(StarIO10ErrorMessage.NotOpened.message())
                    Logger.of(this).log { exception.toString() }
                    throw exception
                }

                this@StarPrinter.listSpoolJobStatus(count, this@StarPrinter.getStatusTimeout)
            }
        }
    }

    private fun listSpoolJobStatus(size: Int, timeout: Int): List<StarSpoolJobStatus> {
        return this.printer?.getSpoolJobStatusList(size, timeout) ?: run {
            val exception = StarIO10UnknownException(StarIO10ErrorMessage.unknownErrorMessage())
            Logger.of(this).log { exception.toString() }
            throw exception
        }
    }

    /**
     * Get the default(factory reset) setting to printer.
     *
     * @return A [Deferred] containing an [String] for default setting
     * @exception StarIO10InvalidOperationException Thrown when the appication attempts invalid operation.
     * @exception StarIO10UnknownException Thrown when an unknown error occurs.
     */
    fun getDefaultStarConfigurationAsync(): Deferred<String> {
        // Reads the factory area, with no password, under starConfigurationTimeout.
        Logger.of(this).log { Logger.formatArguments(emptyArray()) }
        return this.scope.async {
            this@StarPrinter.getMutex().withLock {
                this@StarPrinter.errorDetail = StarIO10ErrorDetail()
                if (!this@StarPrinter.opened) {
                    val exception = StarIO10InvalidOperationException(StarIO10ErrorMessage.NotOpened.message())
                    Logger.of(this).log { exception.toString() }
                    throw exception
                }

                this@StarPrinter.getStarConfiguration(
                    StarConfigurationArea.Factory, null, this@StarPrinter.starConfigurationTimeout)
            }
        }
    }

    /**
     * Get current settings of printer parameters.
     *
     * @param password Password for reading the settings, or null.
     * @return A [Deferred] containing a [String] for the current settings.
     * @exception StarIO10InvalidOperationException Thrown when the appication attempts invalid operation.
     * @exception StarIO10UnknownException Thrown when an unknown error occurs.
     */
    fun getStarConfigurationAsync(password: String? = null): Deferred<String> {
        // Reads the user area. The password is not logged, because an empty argument array is
        // passed to the logger.
        Logger.of(this).log { Logger.formatArguments(emptyArray()) }
        return this.scope.async {
            this@StarPrinter.getMutex().withLock {
                this@StarPrinter.errorDetail = StarIO10ErrorDetail()
                if (!this@StarPrinter.opened) {
                    val exception = StarIO10InvalidOperationException(StarIO10ErrorMessage.NotOpened.message())
                    Logger.of(this).log { exception.toString() }
                    throw exception
                }

                this@StarPrinter.getStarConfiguration(
                    StarConfigurationArea.User, password, this@StarPrinter.starConfigurationTimeout)
            }
        }
    }

    private fun getStarConfiguration(area: StarConfigurationArea, password: String?, timeout: Int): String {
        return this.printer?.getStarConfiguration(area, password, timeout) ?: run {
            val exception = StarIO10UnknownException(StarIO10ErrorMessage.unknownErrorMessage())
            Logger.of(this).log { exception.toString() }
            throw exception
        }
    }

    /**
     * Set the printer parameter settings.
     *
     * @param starConfiguration Printer parameter data use JSON format.
     * @return A [Deferred]
     * @exception StarIO10InvalidOperationException Thrown when the appication attempts invalid operation.
     * @exception StarIO10UnknownException Thrown when an unknown error occurs.
     */
    fun setStarConfigurationAsync(starConfiguration: String): Deferred<StarConfigurationSetResult> {
        // The configuration text is kept out of the log, and the printer's result object is
        // returned as is.
        Logger.of(this).log { Logger.formatArguments(emptyArray()) }
        return this.scope.async {
            this@StarPrinter.getMutex().withLock {
                this@StarPrinter.errorDetail = StarIO10ErrorDetail()
                if (!this@StarPrinter.opened) {
                    val exception = StarIO10InvalidOperationException(StarIO10ErrorMessage.NotOpened.message())
                    Logger.of(this).log { exception.toString() }
                    throw exception
                }

                this@StarPrinter.applyStarConfiguration(starConfiguration, this@StarPrinter.starConfigurationTimeout)
            }
        }
    }

    /**
     * Forwards to PrinterControl.setStarConfiguration; a null printer maps to
     * StarIO10UnknownException.
     */
    private fun applyStarConfiguration(starConfig: String, timeout: Int): StarConfigurationSetResult {
        return this.printer?.setStarConfiguration(starConfig, timeout) ?: run {
            val exception = StarIO10UnknownException(StarIO10ErrorMessage.unknownErrorMessage())
            Logger.of(this).log { exception.toString() }
            throw exception
        }
    }

    /**
     * starConfigurationTimeout, the template, the delegates and the opened flag are left out of
     * the text.
     */
    @Suppress("SpellCheckingInspection")
    override fun toString(): String {
        return "openTimeout : ${this.openTimeout}, getStatusTimeout : ${this.getStatusTimeout}" +
                ", printTimeout : ${this.printTimeout}, connectionSettings : {${this.connectionSettings}}" +
                ", information : {${this.information}}"
    }

    companion object {
        /**
         * Alias for the marker a StarConnectionIdentifier field holds when that route is not
         * available. openPortByInterface skips any route carrying it.
         */
        private const val UNAVAILABLE: String = StarConnectionIdentifier.UNAVAILABLE_MARKER
    }
}
