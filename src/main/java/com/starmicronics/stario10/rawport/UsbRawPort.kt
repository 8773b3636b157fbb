/*
 * Opens a USB printer in one of two ways, matched by serial number among devices the app has
 * permission for; a USB host device is tried first, then an accessory. A device is driven
 * directly: a UsbRequest on the bulk IN endpoint feeds the reader thread, and write uses
 * bulkTransfer on the bulk OUT endpoint. An accessory is read and written through streams on its
 * file descriptor via connectStreams. Only the fields of the path taken are set, which is how
 * write, close and fillInformation tell the two apart.
 */
package com.starmicronics.stario10.rawport

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.UsbRequest
import android.os.ParcelFileDescriptor
import com.starmicronics.stario10.StarIO10CommunicationException
import com.starmicronics.stario10.StarIO10ErrorMessage
import com.starmicronics.stario10.StarIO10NotFoundException
import com.starmicronics.stario10.StarPrinterInformation
import com.starmicronics.stario10.printerinformation.UsbAccessoryInformation
import com.starmicronics.stario10.printerinformation.UsbDeviceInformation
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.ByteBuffer

/**
 * The attached USB device whose serial number is the identifier, over the bulk endpoints of its
 * first interface that has both; else the attached accessory with that serial, through its file.
 */
internal class UsbRawPort(private val context: Context, private val identifier: String) : RawPort() {
    private var deviceInformation: UsbDeviceInformation? = null
    private var accessoryInformation: UsbAccessoryInformation? = null
    private var connection: UsbDeviceConnection? = null
    private var request: UsbRequest? = null
    private var output: UsbEndpoint? = null
    private var file: ParcelFileDescriptor? = null

    override fun open(timeout: Int) {
        val manager = context.getSystemService(UsbManager::class.java)
            ?: throw StarIO10NotFoundException(StarIO10ErrorMessage.PrinterNotFound.message())
        // Devices without permission are passed over, so they read as not found rather than
        // failing in openDevice.
        val device = manager.deviceList.values.find { manager.hasPermission(it) && it.serialNumber == identifier }
        if (device != null) {
            openDevice(manager, device)
            return
        }
        val accessory = manager.accessoryList?.find { manager.hasPermission(it) && it.serial == identifier }
            ?: throw StarIO10NotFoundException(StarIO10ErrorMessage.PrinterNotFound.message())
        // openAccessory returns null when the accessory cannot be opened.
        val file = manager.openAccessory(accessory) ?: throw StarIO10CommunicationException(StarIO10ErrorMessage.CommunicationFailed.message())
        this.file = file
        accessoryInformation = UsbAccessoryInformation(accessory)
        // Both streams share the one descriptor, which close releases through file.
        connectStreams(FileInputStream(file.fileDescriptor), FileOutputStream(file.fileDescriptor))
    }

    private fun openDevice(manager: UsbManager, device: UsbDevice) {
        fun bulkEndpointsOf(usbInterface: UsbInterface) = (0 until usbInterface.endpointCount)
            .map { usbInterface.getEndpoint(it) }.filter { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK }
        // The first interface with a bulk endpoint in each direction is used; an interface whose
        // bulk endpoints go only IN or only OUT is skipped.
        val usbInterface = (0 until device.interfaceCount).map { device.getInterface(it) }.firstOrNull { usbInterface ->
            bulkEndpointsOf(usbInterface).map { it.direction }.containsAll(listOf(UsbConstants.USB_DIR_IN, UsbConstants.USB_DIR_OUT))
        } ?: throw StarIO10NotFoundException(StarIO10ErrorMessage.PrinterNotFound.message())
        val endpoints = bulkEndpointsOf(usbInterface)
        // Claiming with force true detaches a kernel driver bound to the interface; a failed claim
        // is treated like a failed open.
        val connection = manager.openDevice(device)?.takeIf { it.claimInterface(usbInterface, true) }
            ?: throw StarIO10CommunicationException(StarIO10ErrorMessage.CommunicationFailed.message())
        val request = UsbRequest()
        request.initialize(connection, endpoints.first { it.direction == UsbConstants.USB_DIR_IN })
        this.connection = connection
        this.request = request
        output = endpoints.first { it.direction == UsbConstants.USB_DIR_OUT }
        deviceInformation = UsbDeviceInformation(device)
        // The reader receives one byte per request. It queues a 1-byte window of its 4096-byte
        // buffer, and once requestWait returns the completion it reports 1, so each byte is handed
        // on as its own chunk. A failed queue or wait returns -1, which ends the reader and marks
        // the connection ended.
        startReader { buffer ->
            if (request.queue(ByteBuffer.wrap(buffer, 0, 1)) && connection.requestWait() != null) 1 else -1
        }
    }

    override fun write(data: ByteArray, timeout: Int) {
        // An accessory has no UsbDeviceConnection, so it writes through the stream set up by
        // connectStreams.
        val connection = connection ?: return super.write(data, timeout)
        // bulkTransfer returns a negative length on failure or timeout.
        if (connection.bulkTransfer(output, data, data.size, timeout) < 0) {
            throw StarIO10CommunicationException(StarIO10ErrorMessage.CommunicationFailed.message())
        }
    }

    /**
     * Closes whichever of the device request and connection, or the accessory file, open set.
     */
    override fun close() {
        request?.close()
        connection?.close()
        file?.close()
    }

    /**
     * One of the two information sections stays null, depending on whether a device or an
     * accessory was opened.
     */
    override fun fillInformation(information: StarPrinterInformation) {
        information.usbDeviceInformation = deviceInformation
        information.usbAccessoryInformation = accessoryInformation
        information.connectionIdentifier.usbSerialNumber = identifier
    }
}
