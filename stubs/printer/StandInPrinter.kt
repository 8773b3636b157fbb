/*
 * Stand-in printer: a plain stand-in for a receipt printer, which is a device and not rebuilt here.
 * It holds one printer's state and answers the library's framed requests (rawport.Frame) from it:
 *   '?' LAN search          -> {"macAddress"}
 *   'M' model               -> {"model", "emulation"}
 *   'I' identifiers         -> {"macAddress", "bluetoothAddress", "usbSerialNumber"}
 *   'S' status              -> the status flags and detail fields
 *   'P' print               -> records the data, empty reply
 *   'D' input device data   -> what the input device sent since the last request
 *   'J' spool job           -> prints and keeps the job, {"jobId"}
 *   'j' spool job status    -> {"jobId", "state", "note"}; an unknown id fails with NotFound
 *   'L' last spool jobs     -> {"jobs": [...]}, the last "count" of them
 *   'C' configuration       -> the factory or current configuration's JSON text; the current one
 *                              needs the password, where one is set
 *   'c' set configuration   -> keeps the JSON as the current one, {"result"}
 *   'W' Wi-Fi setup start   -> readies setupConnection, empty JSON
 *   'w' current network     -> the fields of CurrentWLanInfo
 *   'A' nearby networks     -> {"accessPoints": [...]}
 *   'U' connect to network  -> joins the named access point; needs 'W' first
 * A request it can't answer gets an error reply with the StarIO10 exception's ids.
 * Attachments: TCP on 127.0.0.1 port 9100, and the LAN search on UDP 127.0.0.1 port 22222;
 * Robolectric's shadow Bluetooth socket of a paired device; Robolectric's shadow USB connection of
 * an attached device (through StandInUsbManager); Robolectric's shadow GATT connection, with the
 * setting service, for Bluetooth LE; and advertising to the active scans of Robolectric's shadow
 * scanner: the setting service with its Wi-Fi setting service status.
 */
package com.starmicronics.stario10.standin

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import com.starmicronics.stario10.ErrorThrower
import com.starmicronics.stario10.StarIO10ArgumentException
import com.starmicronics.stario10.StarIO10ErrorCode
import com.starmicronics.stario10.StarIO10ErrorMessage
import com.starmicronics.stario10.StarIO10Exception
import com.starmicronics.stario10.StarIO10InvalidOperationException
import com.starmicronics.stario10.StarIO10InvalidResponseException
import com.starmicronics.stario10.StarIO10NotFoundException
import com.starmicronics.stario10.rawport.BluetoothLeRawPort
import com.starmicronics.stario10.rawport.BluetoothRawPort
import com.starmicronics.stario10.rawport.Frame
import com.starmicronics.stario10.rawport.LanRawPort
import com.starmicronics.stario10.rawport.LanSearch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

class StandInPrinter(
    @Volatile var model: String = "StandardReceipt",
    @Volatile var emulation: String = "StarPRNT",
    val macAddress: String = "00:11:62:00:00:01",
    val bluetoothAddress: String = "00:11:62:00:00:02",
    val usbSerialNumber: String = "STANDIN0001",
) {
    @Volatile var coverOpen = false
    @Volatile var paperEmpty = false
    @Volatile var paperNearEmpty = false
    @Volatile var drawerOpen = false
    @Volatile var cutterError = false
    @Volatile var inputDeviceConnected = false
    @Volatile var displayConnected = false
    private val inputData = ByteArrayOutputStream()

    /**
     * The connected input device sends data, which waits in the printer until it is read.
     */
    fun sendInput(data: ByteArray) = synchronized(inputData) { inputData.write(data) }

    @Volatile var password: String? = null
    val factoryConfiguration = JSONObject().put("paperWidth", 80).put("autoCut", true).toString()
    @Volatile var configuration = factoryConfiguration

    val accessPoints = JSONArray()
        .put(JSONObject().put("ssid", "Office").put("bssid", "02:00:00:00:00:01").put("channel", 6).put("securityType", "WPA2Personal").put("rssi", -50))
        .put(JSONObject().put("ssid", "Guest").put("bssid", "02:00:00:00:00:02").put("channel", 11).put("securityType", "None").put("rssi", -70))
    @Volatile var currentNetwork: JSONObject = network(accessPoints.getJSONObject(0), "WPA2Personal", "password")
    @Volatile private var wLanSettingStarted = false

    /**
     * The network joined at an access point, with the printer's checks of the given settings.
     */
    private fun network(accessPoint: JSONObject, securityType: String, password: String) = JSONObject(accessPoint.toString())
        .put("mode", "Infrastructure")
        .put("isPassedSsid", true)
        .put("isPassedSecurityType", securityType == accessPoint.getString("securityType"))
        .put("isPassedSecurityKey", securityType == "None" || password.length >= 8)

    private fun setupConnection(request: JSONObject): ByteArray {
        if (!wLanSettingStarted) throw StarIO10InvalidOperationException(StarIO10ErrorMessage.NotOpened.message())
        val ssid = request.getString("ssid")
        val accessPoint = (0 until accessPoints.length()).map { accessPoints.getJSONObject(it) }.find { it.getString("ssid") == ssid }
            ?: throw StarIO10NotFoundException(StarIO10ErrorMessage.InvalidArgument.message())
        currentNetwork = network(accessPoint, request.getString("securityType"), request.getString("password"))
        return "{}".toByteArray()
    }

    private val printed = ByteArrayOutputStream()
    private val jobs = mutableListOf<JSONObject>()

    fun printedBytes(): ByteArray = synchronized(printed) { printed.toByteArray() }
    fun spoolJobs(): List<JSONObject> = synchronized(jobs) { jobs.toList() }

    private fun status() = JSONObject()
        .put("hasError", coverOpen || paperEmpty || cutterError)
        .put("coverOpen", coverOpen)
        .put("paperEmpty", paperEmpty)
        .put("paperNearEmpty", paperNearEmpty)
        .put("drawerOpenCloseSignal", drawerOpen)
        .put("cutterError", cutterError)
        .put("inputDeviceConnected", inputDeviceConnected)
        .put("displayConnected", displayConnected)
        .put("inputDataLength", synchronized(inputData) { inputData.size() })

    private fun answer(command: Char, payload: ByteArray): ByteArray = try {
        val reply: Any = when (command) {
            Frame.SEARCH -> JSONObject().put("macAddress", macAddress)
            Frame.MODEL -> JSONObject().put("model", model).put("emulation", emulation)
            Frame.IDENTIFIERS -> JSONObject().put("macAddress", macAddress).put("bluetoothAddress", bluetoothAddress).put("usbSerialNumber", usbSerialNumber)
            Frame.STATUS -> status()
            Frame.PRINT -> synchronized(printed) { printed.write(payload); ByteArray(0) }
            Frame.INPUT_DATA -> synchronized(inputData) { inputData.toByteArray().also { inputData.reset() } }
            Frame.SPOOL -> spool(Frame.parse(payload))
            Frame.SPOOL_STATUS -> synchronized(jobs) { jobs.find { it.getInt("jobId") == Frame.parse(payload).getInt("jobId") } }
                ?: throw StarIO10NotFoundException(StarIO10ErrorMessage.SpoolJobNotFound.message(), StarIO10ErrorCode.SpoolJobNotFound)
            Frame.SPOOL_LIST -> synchronized(jobs) { JSONObject().put("jobs", JSONArray(jobs.takeLast(Frame.parse(payload).getInt("count")))) }
            Frame.GET_CONFIGURATION -> readConfiguration(Frame.parse(payload)).toByteArray()
            Frame.SET_CONFIGURATION -> JSONObject().put("result", setConfiguration(String(payload)))
            Frame.WLAN_INIT -> JSONObject().also { wLanSettingStarted = true }
            Frame.WLAN_INFO -> currentNetwork
            Frame.WLAN_SCAN -> JSONObject().put("accessPoints", accessPoints)
            Frame.WLAN_SETUP -> setupConnection(Frame.parse(payload))
            else -> throw StarIO10InvalidResponseException(StarIO10ErrorMessage.InvalidResponse.message())
        }
        Frame.encode(command, reply as? ByteArray ?: reply.toString().toByteArray())
    } catch (e: JSONException) {
        answerError(StarIO10ArgumentException(StarIO10ErrorMessage.InvalidArgument.message()))
    } catch (e: StarIO10Exception) {
        answerError(e)
    }

    private fun answerError(e: StarIO10Exception): ByteArray {
        val message = StarIO10ErrorMessage.entries.indexOfFirst { it.message() == e.message }
        return Frame.encode(Frame.ERROR, byteArrayOf(ErrorThrower.types.indexOf(e.javaClass).toByte(), e.errorCode.ordinal.toByte(), message.toByte()))
    }

    private fun spool(job: JSONObject): JSONObject = synchronized(jobs) {
        synchronized(printed) { printed.write(Base64.getDecoder().decode(job.getString("data"))) }
        jobs.add(job.put("jobId", jobs.size + 1).put("state", "Printed"))
        JSONObject().put("jobId", jobs.size)
    }

    private fun readConfiguration(request: JSONObject): String {
        if (request.getString("area") == "Factory") return factoryConfiguration
        if (password != null && request.optString("password") != password) {
            throw StarIO10ArgumentException(StarIO10ErrorMessage.PasswordIncorrect.message(), StarIO10ErrorCode.PasswordIncorrect)
        }
        return configuration
    }

    private fun setConfiguration(text: String): String {
        val changed = JSONObject(text).toString()
        if (changed == configuration) return "Success"
        configuration = changed
        return "RestartRequired"
    }

    /**
     * One connection: takes the bytes as they come and gives the replies of the requests they
     * complete.
     */
    inner class Session {
        private var buffer = ByteArray(0)

        fun feed(bytes: ByteArray): ByteArray {
            buffer += bytes
            val replies = ByteArrayOutputStream()
            while (true) {
                val (command, size) = Frame.parseHeader(buffer) ?: break
                if (buffer.size < Frame.HEADER_SIZE + size) break
                replies.write(answer(command, buffer.copyOfRange(Frame.HEADER_SIZE, Frame.HEADER_SIZE + size)))
                buffer = buffer.copyOfRange(Frame.HEADER_SIZE + size, buffer.size)
            }
            return replies.toByteArray()
        }
    }

    /**
     * Serves one stream connection until it ends. A pipe of Robolectric's shadows is polled, as
     * its writer does not wake a blocked reader.
     */
    fun serve(input: InputStream, output: OutputStream, pipe: Boolean = false) {
        val session = Session()
        val buffer = ByteArray(4096)
        while (true) {
            val size = runCatching {
                if (pipe && input.available() == 0) 0.also { Thread.sleep(2) } else input.read(buffer)
            }.getOrDefault(-1)
            if (size < 0) return
            val replies = session.feed(buffer.copyOf(size))
            if (replies.isNotEmpty()) {
                runCatching { output.write(replies); output.flush() }.onFailure { return }
            }
        }
    }

    private var server: ServerSocket? = null
    private var search: DatagramSocket? = null
    private val connections = mutableListOf<Socket>()

    fun startLan(): StandInPrinter {
        val server = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress("127.0.0.1", LanRawPort.PORT)) }
        val search = DatagramSocket(null).apply { reuseAddress = true; bind(InetSocketAddress("127.0.0.1", LanSearch.PORT)) }
        this.server = server
        this.search = search
        thread(isDaemon = true) {
            while (true) {
                val socket = runCatching { server.accept() }.getOrNull() ?: return@thread
                synchronized(connections) { connections.add(socket) }
                thread(isDaemon = true) { serve(socket.getInputStream(), socket.getOutputStream()) }
            }
        }
        thread(isDaemon = true) {
            val buffer = ByteArray(1024)
            while (true) {
                val packet = DatagramPacket(buffer, buffer.size)
                runCatching { search.receive(packet) }.onFailure { return@thread }
                val reply = Session().feed(buffer.copyOf(packet.length))
                runCatching { search.send(DatagramPacket(reply, reply.size, packet.socketAddress)) }
            }
        }
        return this
    }

    /**
     * Stops listening and drops every LAN connection, as a printer that is switched off.
     */
    fun stopLan() {
        server?.close()
        search?.close()
        synchronized(connections) { connections.forEach { it.close() } }
    }

    /**
     * Pairs the printer and serves the Bluetooth socket the library connects.
     */
    fun attachBluetooth(context: Context): StandInPrinter {
        val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
        val device = adapter.getRemoteDevice(bluetoothAddress)
        shadowOf(device).setName("Stand-in printer")
        shadowOf(adapter).setBondedDevices(setOf(device))
        val socket = shadowOf(device.createRfcommSocketToServiceRecord(BluetoothRawPort.SERIAL_PORT))
        thread(isDaemon = true) { serve(socket.outputStreamSink, socket.inputStreamFeeder, pipe = true) }
        return this
    }

    /**
     * Attaches the printer as a USB device with bulk endpoints; StandInUsbManager hands over the
     * connections the library opens.
     */
    fun attachUsb(context: Context): StandInPrinter {
        val bulk = UsbConstants.USB_ENDPOINT_XFER_BULK
        val usbInterface = UsbInterface(0, 0, "Printer", UsbConstants.USB_CLASS_PRINTER, 1, 2)
        usbInterface.setEndpoints(arrayOf(UsbEndpoint(0x81, bulk, 64, 0), UsbEndpoint(0x01, bulk, 64, 0)))
        val configuration = UsbConfiguration(1, "Printer", 0, 50)
        configuration.setInterfaces(arrayOf(usbInterface))
        val device = UsbDevice.Builder("/dev/bus/usb/001/002", 0x0519, 0x0001, 0, 0, 0, "Stand-in", "Printer", "1.0",
            arrayOf(configuration), usbSerialNumber, false, false, false, false, false)
            .build(object : IUsbSerialReader.Stub() { override fun getSerial(packageName: String?) = usbSerialNumber })
        usbPrinters[usbSerialNumber] = this
        shadowOf(context.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, true)
        return this
    }

    /**
     * Answers the GATT connections the library makes to the printer's address with its setting
     * service: requests written to the write characteristic get their replies as notifications.
     */
    fun attachBluetoothLe(context: Context): StandInPrinter {
        val device = context.getSystemService(BluetoothManager::class.java)!!.adapter.getRemoteDevice(bluetoothAddress)
        shadowOf(device).setGattConnectionInterceptor { serve(it) }
        return this
    }

    private fun serve(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        val service = BluetoothGattService(BluetoothLeRawPort.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val read = BluetoothGattCharacteristic(BluetoothLeRawPort.READ_CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        read.addDescriptor(BluetoothGattDescriptor(BluetoothLeRawPort.CLIENT_CONFIGURATION, BluetoothGattDescriptor.PERMISSION_WRITE))
        service.addCharacteristic(read)
        service.addCharacteristic(BluetoothGattCharacteristic(BluetoothLeRawPort.WRITE_CHARACTERISTIC,
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(read)
        val library = shadow.gattCallback
        val session = Session()
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) = library.onConnectionStateChange(gatt, status, newState)
            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = library.onServicesDiscovered(gatt, status)
            override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) = library.onDescriptorWrite(gatt, descriptor, status)
            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                val replies = session.feed(characteristic.value)
                library.onCharacteristicWrite(gatt, characteristic, status)
                replies.asList().chunked(20).forEach { library.onCharacteristicChanged(gatt, read, it.toByteArray()) }
            }
        })
        gatt.connect()
    }

    /** The signal strength the printer's advertisements arrive with. */
    @Volatile var rssi = -60

    /**
     * Advertises once to the active scans whose filters match: the setting service, with the Wi-Fi
     * setting service status (infrastructure mode, wired LAN connected, joined its access point).
     */
    fun advertise(context: Context) {
        val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
        val network = currentNetwork
        val status = (if (network.getString("mode") == "Infrastructure") 1 else 0) or (if (server != null) 2 else 0) or
            (if (listOf("isPassedSsid", "isPassedSecurityType", "isPassedSecurityKey").all { network.getBoolean(it) }) 4 else 0)
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(BluetoothLeRawPort.SERVICE.leastSignificantBits).putLong(BluetoothLeRawPort.SERVICE.mostSignificantBits).array()
        val record = ScanRecord.parseFromBytes(byteArrayOf(17, 0x07) + uuid + byteArrayOf(18, 0x21) + uuid + byteArrayOf(status.toByte()))
        val result = ScanResult(adapter.getRemoteDevice(bluetoothAddress), record, rssi, System.nanoTime())
        shadowOf(adapter.bluetoothLeScanner).activeScans
            .filter { scan -> scan.scanFilters().isEmpty() || scan.scanFilters().any { it.matches(result) } }
            .forEach { it.scanCallback()?.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
    }

    internal fun serve(connection: UsbDeviceConnection) {
        val shadow = shadowOf(connection)
        val output = object : OutputStream() {
            override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)
            override fun write(b: ByteArray, off: Int, len: Int) = shadow.writeIncomingData(b.copyOfRange(off, off + len))
        }
        thread(isDaemon = true) {
            // The shadow makes its pipes when the library claims the interface.
            while (runCatching { shadow.outgoingDataStream.available() }.isFailure) Thread.sleep(2)
            serve(shadow.outgoingDataStream, output, pipe = true)
        }
    }

    companion object {
        /** The attached stand-ins by USB serial number. */
        val usbPrinters = ConcurrentHashMap<String, StandInPrinter>()
    }
}
