/*
 * Flattens connection identifiers, per-interface details and status detail into string-keyed maps,
 * with one builder per source type. Each builder lists fixed key/value pairs and hands them to
 * mapOfPresent, which drops every pair whose value is null. A caller can therefore test whether a
 * key is present to learn whether the value was known. No state is kept, and each call returns a
 * new map built from the object it is given.
 */
package com.starmicronics.stario10.util

import com.starmicronics.stario10.StarPrinterStatusDetailInternal
import com.starmicronics.stario10.autoswitchinterface.StarConnectionIdentifier
import com.starmicronics.stario10.printerinformation.BluetoothInformation
import com.starmicronics.stario10.printerinformation.BluetoothLEInformation
import com.starmicronics.stario10.printerinformation.StarNicInformation
import com.starmicronics.stario10.printerinformation.UsbAccessoryInformation
import com.starmicronics.stario10.printerinformation.UsbDeviceInformation

/**
 * The maps behind StarPrinterInformation.reserved and StarPrinterStatus.getReserved(); a null value
 * leaves its key out.
 */
internal object InformationMapper {
    /**
     * Entry order follows the arguments, and a repeated key would let the later value win in
     * toMap, though no builder here repeats one. Example: ("a" to 1, "b" to null) gives {a=1}.
     */
    private fun mapOfPresent(vararg entries: Pair<String, Any?>): Map<String, Any> =
        entries.mapNotNull { (key, value) -> value?.let { key to it } }.toMap()

    fun connectionIdentifierToMap(identifier: StarConnectionIdentifier): Map<String, Any> = mapOfPresent(
        "specifiedIdentifier" to identifier.specifiedIdentifier,
        "macAddress" to identifier.macAddress,
        "wlanMacAddress" to identifier.wlanMacAddress,
        "bluetoothAddress" to identifier.bluetoothAddress,
        "usbSerialNumber" to identifier.usbSerialNumber,
    )

    fun nicInformationToMap(information: StarNicInformation): Map<String, Any> = mapOfPresent(
        "ipAddress" to information.ipAddress,
        "macAddress" to information.macAddress,
    )

    fun bluetoothInformationToMap(information: BluetoothInformation): Map<String, Any> = mapOfPresent(
        "bluetoothAddress" to information.device.address,
        "bluetoothDeviceName" to information.device.name,
    )

    /**
     * The service status goes in as its toString text rather than the object. A null status leaves
     * the key out.
     */
    fun bluetoothLEInformationToMap(information: BluetoothLEInformation): Map<String, Any> = mapOfPresent(
        "rssi" to information.rssi(),
        "wlanSettingServiceStatus" to information.wLanSettingServiceStatus()?.toString(),
    )

    fun usbDeviceInformationToMap(information: UsbDeviceInformation): Map<String, Any> = mapOfPresent(
        "usbDeviceName" to information.device.deviceName,
        "usbVendorId" to information.device.vendorId,
        "usbProductId" to information.device.productId,
    )

    fun usbAccessoryInformationToMap(information: UsbAccessoryInformation): Map<String, Any> = mapOfPresent(
        "usbAccessoryManufacturer" to information.accessory.manufacturer,
        "usbAccessoryModel" to information.accessory.model,
    )

    /**
     * false and 0 still go in; only null drops a key, so a map read by key shows false rather than
     * absence.
     */
    fun toMap(detail: StarPrinterStatusDetailInternal): Map<String, Any> = mapOfPresent(
        "cutterError" to detail.cutterError,
        "inputDeviceConnected" to detail.inputDeviceConnected,
        "displayConnected" to detail.displayConnected,
        "inputDataLength" to detail.inputDataLength,
    )
}
