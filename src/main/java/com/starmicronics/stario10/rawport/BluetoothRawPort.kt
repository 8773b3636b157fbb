/*
 * Finds the paired device whose address equals the normalized identifier and opens an RFCOMM
 * socket to the Serial Port Profile service on it. It then hands the socket's streams to RawPort,
 * whose reader thread and write carry the traffic. fillInformation reads the device found by open,
 * so open must have succeeded first.
 */
package com.starmicronics.stario10.rawport

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import com.starmicronics.stario10.StarIO10CommunicationException
import com.starmicronics.stario10.StarIO10ErrorMessage
import com.starmicronics.stario10.StarIO10NotFoundException
import com.starmicronics.stario10.StarPrinterInformation
import com.starmicronics.stario10.printerinformation.BluetoothInformation
import com.starmicronics.stario10.util.IdentifierNormalizer
import java.io.IOException
import java.util.UUID

/**
 * An RFCOMM serial port connection to the paired device with the identifier's address.
 */
internal class BluetoothRawPort(private val context: Context, private val identifier: String) : RawPort() {
    private lateinit var device: BluetoothDevice
    private var socket: BluetoothSocket? = null

    override fun open(timeout: Int) {
        val address = IdentifierNormalizer.normalize(identifier)
        // Only bonded devices are searched, so an unpaired printer in range is reported as not
        // found.
        device = context.getSystemService(BluetoothManager::class.java)?.adapter?.bondedDevices?.find { it.address == address }
            ?: throw StarIO10NotFoundException(StarIO10ErrorMessage.PrinterNotFound.message())
        val socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT)
        // Stored before connect so close can release the socket when connect fails.
        this.socket = socket
        try {
            socket.connect()
        } catch (e: IOException) {
            throw StarIO10CommunicationException(StarIO10ErrorMessage.CommunicationFailed.message())
        }
        connectStreams(socket.inputStream, socket.outputStream)
    }

    override fun close() {
        socket?.close()
    }

    override fun fillInformation(information: StarPrinterInformation) {
        information.bluetoothInformation = BluetoothInformation(device)
        information.connectionIdentifier.bluetoothAddress = device.address
    }

    companion object {
        /**
         * The well-known Serial Port Profile UUID.
         */
        val SERIAL_PORT: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
