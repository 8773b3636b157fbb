/*
 * Sends one SEARCH frame by UDP to port 22222 and collects replies until one passes the wanted
 * test or time runs out. A reply counts only if it has a SEARCH header and a JSON payload with a
 * string macAddress; others are skipped. The MAC is normalized, so callers compare it against
 * normalized values. Any I/O failure, including the receive timeout, ends the search with null.
 */
package com.starmicronics.stario10.rawport

import com.starmicronics.stario10.util.IdentifierNormalizer
import com.starmicronics.stario10.util.Stopwatch
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.io.IOException

/**
 * Asks the printers at an address (a printer's own, or a broadcast address) for their MAC
 * addresses over UDP, with a SEARCH frame; each answers with {"macAddress"}.
 */
internal object LanSearch {
    const val PORT = 22222

    class Found(val ipAddress: String, val macAddress: String)

    fun find(address: String, timeout: Int, wanted: (Found) -> Boolean): Found? {
        val timer = Stopwatch()
        try {
            DatagramSocket().use { socket ->
                socket.broadcast = true
                val request = Frame.encode(Frame.SEARCH, ByteArray(0))
                socket.send(DatagramPacket(request, request.size, InetAddress.getByName(address), PORT))
                val buffer = ByteArray(1024)
                while (true) {
                    val left = timeout - timer.elapsed().toInt()
                    if (left <= 0) return null
                    // The receive waits only for what is left; when that expires, receive throws
                    // SocketTimeoutException, an IOException, and find returns null.
                    socket.soTimeout = left
                    val packet = DatagramPacket(buffer, buffer.size)
                    socket.receive(packet)
                    // Takes only this datagram's bytes, since the buffer is reused for every
                    // reply.
                    val reply = buffer.copyOf(packet.length)
                    if (Frame.parseHeader(reply)?.first != Frame.SEARCH) continue
                    val macAddress = runCatching { Frame.parse(reply.copyOfRange(Frame.HEADER_SIZE, reply.size)).getString("macAddress") }.getOrNull() ?: continue
                    val found = Found(packet.address.hostAddress ?: continue, IdentifierNormalizer.normalize(macAddress))
                    if (wanted(found)) return found
                }
            }
        } catch (e: IOException) {
            return null
        }
    }
}
