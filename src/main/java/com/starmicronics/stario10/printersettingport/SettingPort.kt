package com.starmicronics.stario10.printersettingport

import com.starmicronics.stario10.rawport.RawPort

/**
 * The setting connection over a raw port: the app's requests and the printer's replies as bytes.
 */
internal class SettingPort(val rawPort: RawPort) {
    fun open(timeout: Int) {
        rawPort.clearInput()
    }

    fun write(data: List<Byte>, timeout: Int) {
        rawPort.write(data.toByteArray(), timeout)
    }

    /**
     * Up to size bytes of what the printer sent; empty when nothing arrives within READ_WAIT ms.
     */
    fun read(size: Int): List<Byte> = rawPort.read(size, READ_WAIT).toList()

    fun close() {
        rawPort.close()
    }

    companion object {
        const val READ_WAIT = 1000
    }
}
