/*
 * Holds an IP address and a MAC address, either of which may be null.
 */
package com.starmicronics.stario10.printerinformation

internal class StarNicInformation(val ipAddress: String?, val macAddress: String?)
