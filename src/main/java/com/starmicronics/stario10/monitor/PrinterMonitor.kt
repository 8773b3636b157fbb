/*
 * Polls an open printer in the background and turns status differences into delegate callbacks.
 * The port, model, delegates and error listener are set first; start then reads a baseline status
 * on the caller's thread and launches a loop on Dispatchers.Default that waits, takes the mutex,
 * reads status and any pending input, and notifies after releasing the lock. stop cancels that
 * loop, and the delegates can be swapped at any time from other threads.
 */
package com.starmicronics.stario10.monitor

import com.starmicronics.stario10.DisplayDelegate
import com.starmicronics.stario10.DrawerDelegate
import com.starmicronics.stario10.InputDeviceDelegate
import com.starmicronics.stario10.PrinterDelegate
import com.starmicronics.stario10.StarIO10Exception
import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.printerport.PrinterPort
import com.starmicronics.stario10.printerspec.PrinterModelSupport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Reads the status every INTERVAL ms under the printer's mutex, so it never interleaves with an
 * operation, and tells the delegates what changed since the last read. A communication failure is
 * told to every delegate and to the error listener, and ends the monitoring.
 */
internal class PrinterMonitor(private val mutex: Mutex) {
    /**
     * Volatile because the setters run on callers' threads while the polling coroutine reads
     * these; a null delegate just skips its callbacks.
     */
    @Volatile private var printerDelegate: PrinterDelegate? = null
    @Volatile private var drawerDelegate: DrawerDelegate? = null
    @Volatile private var inputDeviceDelegate: InputDeviceDelegate? = null
    @Volatile private var displayDelegate: DisplayDelegate? = null
    private var port: PrinterPort? = null
    private var errorListener: MonitorErrorListener? = null
    /**
     * False until setModel is called; while false, notifyChanges stops after the printer callbacks
     * and input data is never read.
     */
    private var hasPeripherals = false
    /**
     * SupervisorJob keeps a failed polling job from cancelling the scope, so start can launch a
     * new loop after stop.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    /**
     * The running poll loop; null before start and after stop.
     */
    private var job: Job? = null

    fun setPrinterDelegate(delegate: PrinterDelegate?) { printerDelegate = delegate }
    fun setDrawerDelegate(delegate: DrawerDelegate?) { drawerDelegate = delegate }
    fun setInputDeviceDelegate(delegate: InputDeviceDelegate?) { inputDeviceDelegate = delegate }
    fun setDisplayDelegate(delegate: DisplayDelegate?) { displayDelegate = delegate }
    fun setPort(port: PrinterPort) { this.port = port }
    fun setErrorListener(listener: MonitorErrorListener) { errorListener = listener }

    /**
     * A model without peripherals has no drawer, input device or display to watch.
     */
    fun setModel(model: StarPrinterModel) { hasPeripherals = PrinterModelSupport.hasPeripherals(model) }

    /**
     * Called by open under the printer's mutex: the status at open is what later reads compare with.
     */
    fun start() {
        // With no port set there is no baseline read and no monitoring.
        val port = port ?: return
        // This first read runs on the caller's thread, so its failure throws to the caller instead
        // of reaching the delegates.
        var last = port.getStatus(TIMEOUT)
        job = scope.launch {
            try {
                while (true) {
                    // Waiting before taking the lock leaves the mutex free between reads, so other
                    // operations get a turn every cycle.
                    delay(INTERVAL)
                    val (status, input) = mutex.withLock {
                        // If stop came while this coroutine waited for the lock, this throws a
                        // CancellationException, which the catch below does not take, instead of
                        // touching the port.
                        ensureActive()
                        val status = port.getStatus(TIMEOUT)
                        // Input is read only when the status reports pending bytes, for example
                        // inputDataLength 5 leads to one INPUT_DATA read; models without
                        // peripherals never read it.
                        val input = if (hasPeripherals && status.detailInternal.inputDataLength > 0) port.readInputData(TIMEOUT) else null
                        Pair(status, input)
                    }
                    // Callbacks run after the lock is released, so they do not hold the mutex
                    // while they run.
                    notifyChanges(last, status)
                    input?.let { inputDeviceDelegate?.onDataReceived(it.toList()) }
                    // Each read becomes the baseline for the next, so a change is reported once.
                    last = status
                }
            } catch (e: StarIO10Exception) {
                // A failure that surfaces after stop cancelled the job is dropped, so stopping
                // reports nothing.
                if (isActive) {
                    printerDelegate?.onCommunicationError(e)
                    drawerDelegate?.onCommunicationError(e)
                    inputDeviceDelegate?.onCommunicationError(e)
                    displayDelegate?.onCommunicationError(e)
                    errorListener?.onError(e)
                }
            }
        }
    }

    fun stop() {
        // Cancellation takes effect at the delay, the lock wait or ensureActive; a getStatus
        // already running finishes first.
        job?.cancel()
        job = null
    }

    /**
     * Compares two snapshots flag by flag, so one read can fire several callbacks, for example
     * onError and onCoverOpened together.
     */
    private fun notifyChanges(last: StarPrinterStatus, status: StarPrinterStatus) {
        printerDelegate?.let { delegate ->
            if (status.hasError != last.hasError) {
                if (status.hasError) delegate.onError() else delegate.onReady()
            }
            // Paper is reported as one level where empty wins over near empty: going from near
            // empty to empty calls only onPaperEmpty, and clearing both calls onPaperReady.
            if (status.paperEmpty != last.paperEmpty || status.paperNearEmpty != last.paperNearEmpty) {
                when {
                    status.paperEmpty -> delegate.onPaperEmpty()
                    status.paperNearEmpty -> delegate.onPaperNearEmpty()
                    else -> delegate.onPaperReady()
                }
            }
            if (status.coverOpen != last.coverOpen) {
                if (status.coverOpen) delegate.onCoverOpened() else delegate.onCoverClosed()
            }
        }
        // Drawer, input device and display changes are ignored for models without peripherals.
        if (!hasPeripherals) return
        if (status.drawerOpenCloseSignal != last.drawerOpenCloseSignal) {
            drawerDelegate?.onOpenCloseSignalSwitched(status.drawerOpenCloseSignal)
        }
        if (status.detail.inputDeviceConnected != last.detail.inputDeviceConnected) {
            inputDeviceDelegate?.let { if (status.detail.inputDeviceConnected) it.onConnected() else it.onDisconnected() }
        }
        if (status.detail.displayConnected != last.detail.displayConnected) {
            displayDelegate?.let { if (status.detail.displayConnected) it.onConnected() else it.onDisconnected() }
        }
    }

    companion object {
        /**
         * Milliseconds paused before each read, so reads come at most every 100 ms plus the read's
         * own time.
         */
        const val INTERVAL = 100L
        /**
         * Milliseconds each status or input read may take.
         */
        private const val TIMEOUT = 3000
    }
}
