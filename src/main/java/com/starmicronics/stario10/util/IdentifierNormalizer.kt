package com.starmicronics.stario10.util

object IdentifierNormalizer {
    private val macAddress = Regex("[0-9A-Fa-f]{2}([:\\-.]?[0-9A-Fa-f]{2}){5}")

    /**
     * A MAC or Bluetooth address in any of the usual forms becomes "00:11:62:AA:BB:CC"; any other
     * identifier is returned as it is.
     */
    fun normalize(identifier: String): String {
        if (!macAddress.matches(identifier)) {
            return identifier
        }
        return identifier.filter { it.isLetterOrDigit() }.uppercase().chunked(2).joinToString(":")
    }

    fun isAddress(identifier: String): Boolean = macAddress.matches(identifier)
}
