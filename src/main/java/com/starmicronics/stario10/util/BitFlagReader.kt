package com.starmicronics.stario10.util

/**
 * Reads single bits of a status byte; bit 0 is the lowest.
 */
class BitFlagReader(private val value: Byte) {
    fun isSet(bit: Int): Boolean = (value.toInt() shr bit) and 1 == 1

    companion object {
        fun infrastructureModeBit(): Int = 0
        fun wiredLanBit(): Int = 1
        fun apConnectionBit(): Int = 2
    }
}
