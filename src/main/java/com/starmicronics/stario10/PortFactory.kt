package com.starmicronics.stario10

import android.content.Context
import com.starmicronics.stario10.printerport.PrinterPort
import com.starmicronics.stario10.printersettingport.SettingPort
import com.starmicronics.stario10.rawport.PortSource
import com.starmicronics.stario10.rawport.RawPort

/**
 * The one opener of raw ports, under the names StarPrinterSetting and StarPrinterTask call it by.
 */
internal typealias RawPortManager = PortFactory
internal typealias RawPortFactory = PortFactory

internal object PortFactory {
    fun open(interfaceType: InterfaceType, identifier: String, timeout: Int, context: Context,
             source: PortSource = PortSource.Printer): RawPort {
        TODO()
    }

    fun create(interfaceType: InterfaceType, identifier: String, timeout: Int, context: Context): RawPort =
        open(interfaceType, identifier, timeout, context)

    fun close(port: RawPort) {
        TODO()
    }

    fun release(port: RawPort) = close(port)
    fun release(port: SettingPort) = close(port.rawPort)
    fun closePrinterPort(port: PrinterPort) = close(port.rawPort())
}
