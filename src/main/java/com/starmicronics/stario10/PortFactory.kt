package com.starmicronics.stario10

import android.content.Context
import com.starmicronics.stario10.printerport.PrinterPort
import com.starmicronics.stario10.printersettingport.SettingPort
import com.starmicronics.stario10.rawport.BluetoothLeRawPort
import com.starmicronics.stario10.rawport.BluetoothRawPort
import com.starmicronics.stario10.rawport.LanRawPort
import com.starmicronics.stario10.rawport.PortSource
import com.starmicronics.stario10.rawport.RawPort
import com.starmicronics.stario10.rawport.UsbRawPort
import com.starmicronics.stario10.util.IdentifierNormalizer

/**
 * Opens raw ports and keeps the open ones, so one printer connection is not opened twice.
 */
internal object PortFactory {
    /** Open ports by interface and identifier; null while one is being opened. */
    private val openPorts = mutableMapOf<String, RawPort?>()

    fun open(interfaceType: InterfaceType, identifier: String, timeout: Int, context: Context,
             source: PortSource = PortSource.Printer): RawPort {
        val key = "$interfaceType ${IdentifierNormalizer.normalize(identifier)}"
        synchronized(openPorts) {
            if (openPorts.containsKey(key)) {
                throw StarIO10InUseException(StarIO10ErrorMessage.TheDeviceIsInUse.message())
            }
            openPorts[key] = null
        }
        var port: RawPort? = null
        try {
            port = when (interfaceType) {
                InterfaceType.Lan -> LanRawPort(identifier)
                InterfaceType.Bluetooth -> BluetoothRawPort(context, identifier)
                InterfaceType.Usb -> UsbRawPort(context, identifier)
                // Bluetooth LE reaches only the printer's setting service.
                InterfaceType.BluetoothLE -> if (source == PortSource.PrinterSetting) BluetoothLeRawPort(context, identifier)
                    else throw StarIO10ArgumentException(StarIO10ErrorMessage.NotSupportedInterface.message())
            }
            port.open(timeout)
            synchronized(openPorts) { openPorts[key] = port }
            return port
        } catch (e: Exception) {
            port?.close()
            synchronized(openPorts) { openPorts.remove(key) }
            throw e
        }
    }

    /**
     * Closes the port and forgets it; closing a port twice does nothing more.
     */
    fun close(port: RawPort) {
        port.close()
        synchronized(openPorts) { openPorts.values.remove(port) }
    }

    fun close(port: SettingPort) = close(port.rawPort)
    fun close(port: PrinterPort) = close(port.rawPort())
}
