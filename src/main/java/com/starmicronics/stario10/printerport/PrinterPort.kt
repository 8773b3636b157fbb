package com.starmicronics.stario10.printerport

import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.rawport.Frame
import com.starmicronics.stario10.rawport.RawPort
import org.json.JSONObject

/**
 * The printer's side of a raw port. The STATUS reply holds the status flags and the detail fields
 * by their property names.
 */
internal class PrinterPort(private val rawPort: RawPort) {
    fun open(timeout: Int) {
        rawPort.clearInput()
    }

    fun getStatus(timeout: Int): StarPrinterStatus {
        val reply = Frame.exchange(rawPort, Frame.STATUS, JSONObject(), timeout)
        return StarPrinterStatus().apply {
            hasError = reply.optBoolean("hasError", true)
            coverOpen = reply.optBoolean("coverOpen")
            drawerOpenCloseSignal = reply.optBoolean("drawerOpenCloseSignal")
            paperEmpty = reply.optBoolean("paperEmpty")
            paperNearEmpty = reply.optBoolean("paperNearEmpty")
            detailInternal.cutterError = reply.optBoolean("cutterError")
            detailInternal.inputDeviceConnected = reply.optBoolean("inputDeviceConnected")
            detailInternal.displayConnected = reply.optBoolean("displayConnected")
            detailInternal.inputDataLength = reply.optInt("inputDataLength")
        }
    }

    /**
     * What the input device has sent since the last read.
     */
    fun readInputData(timeout: Int): ByteArray = Frame.exchange(rawPort, Frame.INPUT_DATA, ByteArray(0), timeout)

    fun close() {
        rawPort.close()
    }

    fun rawPort(): RawPort = rawPort
}
