/*
 * Holds the identifiers gathered for one printer connection and compares them with another's. A
 * match on any address or USB serial number means the same printer, and the specified identifier
 * is compared separately. Null values and UNAVAILABLE_MARKER never count as a match.
 */
package com.starmicronics.stario10.autoswitchinterface

import com.starmicronics.stario10.util.IdentifierNormalizer

class StarConnectionIdentifier {

    var specifiedIdentifier: String? = null
        internal set
    var macAddress: String? = null
        internal set
    var wlanMacAddress: String? = null
        internal set
    var bluetoothAddress: String? = null
        internal set
    var usbSerialNumber: String? = null
        internal set

    /**
     * True only when all five fields are non-null; a field holding UNAVAILABLE_MARKER still counts
     * as set.
     */
    internal fun allIdentifierSet(): Boolean {
        return ((specifiedIdentifier != null)
                and (macAddress != null)
                and (wlanMacAddress != null)
                and (bluetoothAddress != null)
                and (usbSerialNumber != null))
    }

    internal fun equalsPrinter(information: StarConnectionIdentifier): Boolean {
        var hit = isSameNonDefault(macAddress, information.macAddress)

        hit = hit.or(isSameNonDefault(wlanMacAddress, information.wlanMacAddress))
        hit = hit.or(isSameNonDefault(bluetoothAddress, information.bluetoothAddress))
        hit = hit.or(isSameNonDefault(usbSerialNumber, information.usbSerialNumber))

        return hit
    }

    internal fun equalsSpecifiedIdentifier(information: StarConnectionIdentifier): Boolean {
        return isSameNonDefault(specifiedIdentifier, information.specifiedIdentifier)
    }

    /**
     * Normalizes only the three address fields. specifiedIdentifier and usbSerialNumber stay as
     * given, and null fields stay null.
     */
    internal fun unifyFormat() {
        macAddress?.let {
            macAddress = IdentifierNormalizer.normalize(it)
        }

        wlanMacAddress?.let {
            wlanMacAddress = IdentifierNormalizer.normalize(it)
        }

        bluetoothAddress?.let {
            bluetoothAddress = IdentifierNormalizer.normalize(it)
        }
    }

    companion object {
        const val UNAVAILABLE_MARKER = "Unavailable__DefinedByStar"

        /**
         * Equal non-null strings match unless they are the marker. For example, two
         * UNAVAILABLE_MARKER values give false, and two nulls give false.
         */
        private fun isSameNonDefault(s1: String?, s2: String?): Boolean {
            if ((s1 != null) && (s2 != null) && (s1 == s2)) {
                if (s1 != UNAVAILABLE_MARKER && s2 != UNAVAILABLE_MARKER) {
                    return true
                }
            }

            return false
        }
    }
}
