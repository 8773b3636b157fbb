/*
 * Connects over GATT, then carries RawPort bytes over that connection. open runs its steps in a
 * fixed order: connect, discover services, find the setting service, then turn on notifications of
 * the read characteristic. After each step it waits for the matching callback, and all the waits
 * share one timeout budget. The callback object turns GATT completions into tokens on the
 * completed queue, which await takes one at a time. Notifications go to arrived, so the base
 * class's read and readExactly serve replies without connectStreams. write is overridden to send
 * CHUNK_SIZE pieces, and it awaits each piece before sending the next.
 */
package com.starmicronics.stario10.rawport

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.content.Context
import com.starmicronics.stario10.StarIO10CommunicationException
import com.starmicronics.stario10.StarIO10ErrorMessage
import com.starmicronics.stario10.StarIO10NotFoundException
import com.starmicronics.stario10.StarIO10TimeoutException
import com.starmicronics.stario10.util.IdentifierNormalizer
import com.starmicronics.stario10.util.Stopwatch
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * A GATT connection to the printer's setting service: requests are written in chunks to its write
 * characteristic, and replies arrive as notifications of its read characteristic.
 */
internal class BluetoothLeRawPort(private val context: Context, private val identifier: String) : RawPort() {
    private var gatt: BluetoothGatt? = null
    private var writeCharacteristic: BluetoothGattCharacteristic? = null

    /** GATT operations as they complete. */
    private val completed = LinkedBlockingQueue<String>()

    /**
     * The callbacks only hand results to the two queues, so all waiting happens in open and write
     * on the caller's thread.
     */
    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            // Any state other than connected, such as a disconnect, pushes an empty chunk, which
            // makes a pending or later read throw CommunicationFailed.
            if (newState == BluetoothProfile.STATE_CONNECTED) completed.put(CONNECTED) else arrived(ByteArray(0))
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) { completed.put(DISCOVERED) }
        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) { completed.put(WRITTEN) }
        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) { completed.put(WRITTEN) }
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) { arrived(value) }
    }

    /**
     * Takes the next completion and requires it to be the expected one: no completion in time, or
     * a different one, both throw Timeout. A negative remaining time is clamped to 0, so a spent
     * budget still accepts a completion that is already queued, without waiting.
     */
    private fun await(operation: String, timeout: Int) {
        if (completed.poll(timeout.coerceAtLeast(0).toLong(), TimeUnit.MILLISECONDS) != operation) {
            throw StarIO10TimeoutException(StarIO10ErrorMessage.Timeout.message())
        }
    }

    override fun open(timeout: Int) {
        val timer = Stopwatch()
        val address = IdentifierNormalizer.normalize(identifier)
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
        if (adapter == null || !IdentifierNormalizer.isAddress(address)) {
            throw StarIO10NotFoundException(StarIO10ErrorMessage.PrinterNotFound.message())
        }
        // The gatt is kept before any waiting, so close can release it when a later step throws.
        val gatt = adapter.getRemoteDevice(address).connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
        this.gatt = gatt
        // Each wait gets what is left of the one budget: with timeout 10000 and 3000 ms spent
        // connecting, discovery may take up to 7000.
        await(CONNECTED, timeout - timer.elapsed().toInt())
        if (!gatt.discoverServices()) {
            throw StarIO10NotFoundException(StarIO10ErrorMessage.PrinterNotFound.message())
        }
        await(DISCOVERED, timeout - timer.elapsed().toInt())
        val service = gatt.getService(SERVICE) ?: throw StarIO10NotFoundException(StarIO10ErrorMessage.PrinterNotFound.message())
        val read = service.getCharacteristic(READ_CHARACTERISTIC)
        writeCharacteristic = service.getCharacteristic(WRITE_CHARACTERISTIC)
        // Notifications need both the local setCharacteristicNotification and writing
        // ENABLE_NOTIFICATION_VALUE to this descriptor on the printer; the descriptor write's
        // completion is the WRITTEN awaited at the end of open.
        val configuration = read?.getDescriptor(CLIENT_CONFIGURATION)
        if (writeCharacteristic == null || configuration == null || !gatt.setCharacteristicNotification(read, true)
            || gatt.writeDescriptor(configuration, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) != BluetoothStatusCodes.SUCCESS) {
            throw StarIO10CommunicationException(StarIO10ErrorMessage.CommunicationFailed.message())
        }
        await(WRITTEN, timeout - timer.elapsed().toInt())
    }

    override fun write(data: ByteArray, timeout: Int) {
        val timer = Stopwatch()
        // A 45-byte request goes out as 20, 20 and 5 bytes; each chunk is written only after
        // onCharacteristicWrite reports the previous one, and the whole loop shares one timeout.
        for (chunk in data.asList().chunked(CHUNK_SIZE)) {
            // Before open, gatt is null, so the arguments are not evaluated, status is null and
            // the check below throws CommunicationFailed.
            val status = gatt?.writeCharacteristic(writeCharacteristic!!, chunk.toByteArray(), BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
            if (status != BluetoothStatusCodes.SUCCESS) {
                throw StarIO10CommunicationException(StarIO10ErrorMessage.CommunicationFailed.message())
            }
            await(WRITTEN, timeout - timer.elapsed().toInt())
        }
    }

    override fun close() {
        gatt?.close()
    }

    companion object {
        val SERVICE: UUID = UUID.fromString("6e2f0a10-58c4-4b0e-9f43-2b8d7e5c1a01")
        val WRITE_CHARACTERISTIC: UUID = UUID.fromString("6e2f0a11-58c4-4b0e-9f43-2b8d7e5c1a01")
        val READ_CHARACTERISTIC: UUID = UUID.fromString("6e2f0a12-58c4-4b0e-9f43-2b8d7e5c1a01")
        /**
         * The standard Client Characteristic Configuration descriptor UUID.
         */
        val CLIENT_CONFIGURATION: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        private const val CHUNK_SIZE = 20
        private const val CONNECTED = "connected"
        private const val DISCOVERED = "discovered"
        private const val WRITTEN = "written"
    }
}
