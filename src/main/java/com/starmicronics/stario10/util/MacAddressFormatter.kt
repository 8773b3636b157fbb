package com.starmicronics.stario10.util

object MacAddressFormatter {
    fun format(address: String): String = IdentifierNormalizer.normalizeAddress(address)
}
