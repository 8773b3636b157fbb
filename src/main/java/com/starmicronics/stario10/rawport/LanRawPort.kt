/*
 * Resolves the identifier to an IP address, opens a TCP socket to it and hands the streams to
 * RawPort. When the identifier passes isAddress, it is taken as a MAC address and replaced by the
 * IP address of the printer that answers the LAN search with that MAC. Otherwise the MAC is
 * learned after connecting, by sending the search to the IP address itself. address and
 * fillInformation report what open found.
 */
package com.starmicronics.stario10.rawport

import com.starmicronics.stario10.StarIO10CommunicationException
import com.starmicronics.stario10.StarIO10ErrorMessage
import com.starmicronics.stario10.StarIO10NotFoundException
import com.starmicronics.stario10.StarIO10TimeoutException
import com.starmicronics.stario10.StarConnectionSettings
import com.starmicronics.stario10.StarPrinterInformation
import com.starmicronics.stario10.printerinformation.StarNicInformation
import com.starmicronics.stario10.util.IdentifierNormalizer
import com.starmicronics.stario10.util.Stopwatch
import java.io.IOException
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException

/**
 * A TCP connection to the printer's port 9100 at the identifier's IP address. A MAC address as
 * identifier is looked up first with a LAN search at StarConnectionSettings.lanSearchAddress.
 */
internal class LanRawPort(identifier: String) : RawPort() {
    private val socket = Socket()
    private var ipAddress: String = identifier
    private var macAddress: String? = null

    override fun open(timeout: Int) {
        val timer = Stopwatch()
        if (IdentifierNormalizer.isAddress(ipAddress)) {
            val wanted = IdentifierNormalizer.normalize(ipAddress)
            val found = LanSearch.find(StarConnectionSettings.lanSearchAddress, timeout) { it.macAddress == wanted }
                ?: throw StarIO10NotFoundException(StarIO10ErrorMessage.PrinterNotFound.message())
            ipAddress = found.ipAddress
            macAddress = found.macAddress
        }
        try {
            // Socket.connect treats 0 as no timeout, so the remaining time is kept at least 1 ms;
            // a spent budget then fails fast as Timeout instead of waiting forever. A refused
            // connection maps to PrinterNotFound and any other I/O error to CommunicationFailed.
            socket.connect(InetSocketAddress(ipAddress, PORT), (timeout - timer.elapsed().toInt()).coerceAtLeast(1))
        } catch (e: SocketTimeoutException) {
            throw StarIO10TimeoutException(StarIO10ErrorMessage.Timeout.message())
        } catch (e: ConnectException) {
            throw StarIO10NotFoundException(StarIO10ErrorMessage.PrinterNotFound.message())
        } catch (e: IOException) {
            throw StarIO10CommunicationException(StarIO10ErrorMessage.CommunicationFailed.message())
        }
        connectStreams(socket.getInputStream(), socket.getOutputStream())
        // A printer that does not answer the search leaves the MAC address unknown.
        val left = (timeout - timer.elapsed().toInt()).coerceAtMost(MAC_ADDRESS_TIMEOUT)
        macAddress = macAddress ?: LanSearch.find(ipAddress, left) { it.ipAddress == ipAddress }?.macAddress
    }

    override fun close() {
        socket.close()
    }

    override fun address(): String? = macAddress

    override fun fillInformation(information: StarPrinterInformation) {
        information.nicInformation = StarNicInformation(ipAddress, macAddress)
    }

    companion object {
        const val PORT = 9100
        private const val MAC_ADDRESS_TIMEOUT = 1000
    }
}
