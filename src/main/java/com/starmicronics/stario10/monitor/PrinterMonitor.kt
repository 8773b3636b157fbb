package com.starmicronics.stario10.monitor

import com.starmicronics.stario10.DisplayDelegate
import com.starmicronics.stario10.DrawerDelegate
import com.starmicronics.stario10.InputDeviceDelegate
import com.starmicronics.stario10.PrinterDelegate
import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.printerport.PrinterPort
import kotlinx.coroutines.sync.Mutex

internal class PrinterMonitor(private val mutex: Mutex) {
    fun setPrinterDelegate(delegate: PrinterDelegate?) { TODO() }
    fun setDrawerDelegate(delegate: DrawerDelegate?) { TODO() }
    fun setInputDeviceDelegate(delegate: InputDeviceDelegate?) { TODO() }
    fun setDisplayDelegate(delegate: DisplayDelegate?) { TODO() }
    fun setPort(port: PrinterPort) { TODO() }
    fun setErrorListener(listener: MonitorErrorListener) { TODO() }
    fun setModel(model: StarPrinterModel) { TODO() }
    fun start() { TODO() }
    fun stop() { TODO() }
}
