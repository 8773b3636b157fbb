/*
 * Holds what is known about one printer: its public model and emulation, plus an internal
 * connection identifier and optional per-interface records that are set from within the package.
 * Two views are computed on every read: detail copies chosen fields into a new
 * StarPrinterInformationDetail, and reserved flattens the identifier and each present record into
 * a key-value map through InformationMapper. Records left null are skipped, and the matching
 * detail fields stay null. toString reads both views, so each call also emits the reserved
 * warning.
 */
package com.starmicronics.stario10

import android.util.Log
import com.starmicronics.stario10.autoswitchinterface.StarConnectionIdentifier
import com.starmicronics.stario10.printerinformation.BluetoothInformation
import com.starmicronics.stario10.printerinformation.BluetoothLEInformation
import com.starmicronics.stario10.printerinformation.ModelDetectionInformation
import com.starmicronics.stario10.printerinformation.StarNicInformation
import com.starmicronics.stario10.printerinformation.UsbAccessoryInformation
import com.starmicronics.stario10.printerinformation.UsbDeviceInformation
import com.starmicronics.stario10.util.InformationMapper

class StarPrinterInformation {

    /**
     * Model of a printer
     */
    var model: StarPrinterModel = StarPrinterModel.Unknown
        internal set

    /**
     * Emulation mode of a printer
     */
    var emulation: StarPrinterEmulation = StarPrinterEmulation.Unknown
        internal set

    /**
     * Defaults are an empty identifier and null records; detail and reserved both tolerate any
     * record being null.
     */
    internal var connectionIdentifier: StarConnectionIdentifier = StarConnectionIdentifier()
    internal var nicInformation: StarNicInformation? = null
    internal var bluetoothInformation: BluetoothInformation? = null
    internal var bluetoothLEInformation: BluetoothLEInformation? = null
    internal var usbDeviceInformation: UsbDeviceInformation? = null
    internal var usbAccessoryInformation: UsbAccessoryInformation? = null
    internal var modelDetectionInformation: ModelDetectionInformation? = null

    /**
     * Detailed information of the printer
     */
    val detail: StarPrinterInformationDetail
        get() {
            // A new object is built on each read, so edits made to it are not kept, and later
            // record changes show up on the next read.
            val detail = StarPrinterInformationDetail()

            detail.lan.ipAddress = nicInformation?.ipAddress
            detail.lan.macAddress = nicInformation?.macAddress
            detail.bluetooth.address = connectionIdentifier.bluetoothAddress
            detail.bluetooth.deviceName = bluetoothInformation?.device?.name
            // Prefers the USB device's name; when no device is present it falls back to the
            // accessory's model, and stays null when neither record exists.
            detail.usb.portName = if (usbDeviceInformation?.device != null) usbDeviceInformation?.device?.deviceName else usbAccessoryInformation?.accessory?.model
            detail.usb.usbSerialNumber = connectionIdentifier.usbSerialNumber

            return detail
        }

    /**
     * Get only the parameters reserved by StarPrinterInformation
     */
    val reserved: Map<String, Any>
        get() {
            // This warning is logged on every read, including each toString call.
            Log.w("StarPrinterInformation", "Reserved parameter.")

            val map = mutableMapOf<String, Any>()

            // The identifier goes in first; if a later record yields a key already present, putAll
            // replaces its value, so the order of these blocks decides which value is kept.
            map.putAll(InformationMapper.connectionIdentifierToMap(connectionIdentifier))

            nicInformation?.let { value ->
                map.putAll(InformationMapper.nicInformationToMap(value))
            }

            bluetoothInformation?.let { value ->
                map.putAll(InformationMapper.bluetoothInformationToMap(value))
            }

            bluetoothLEInformation?.let { value ->
                map.putAll(InformationMapper.bluetoothLEInformationToMap(value))
            }

            usbDeviceInformation?.let { value ->
                map.putAll(InformationMapper.usbDeviceInformationToMap(value))
            }

            usbAccessoryInformation?.let { value ->
                map.putAll(InformationMapper.usbAccessoryInformationToMap(value))
            }

            modelDetectionInformation?.let { value ->
                map["isModelEstimated"] = value.isModelEstimated
                map["isFallbackModel"] = value.isFallbackModel
            }

            return map
        }

    override fun toString(): String {
        return "model : $model, emulation : $emulation, detail: [ $detail ] reserved : [ $reserved ]"
    }
}
