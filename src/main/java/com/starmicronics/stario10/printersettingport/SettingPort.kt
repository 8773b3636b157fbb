package com.starmicronics.stario10.printersettingport

import com.starmicronics.stario10.rawport.RawPort

internal class SettingPort(val rawPort: RawPort) {
    fun open(timeout: Int) { TODO() }
    fun write(data: List<Byte>, timeout: Int) { TODO() }
    fun read(size: Int): List<Byte> = TODO()
    fun close() { TODO() }
}
