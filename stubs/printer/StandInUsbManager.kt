/*
 * Part of the stand-in printer's USB attachment: Robolectric's shadow UsbManager, which also hands
 * each connection the library opens to the attached stand-in with that serial number. It is named
 * in src/test/resources/robolectric.properties.
 */
package com.starmicronics.stario10.standin

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbManager

@Implements(UsbManager::class)
class StandInUsbManager : ShadowUsbManager() {
    @Implementation
    override fun openDevice(device: UsbDevice): UsbDeviceConnection =
        super.openDevice(device).also { StandInPrinter.usbPrinters[device.serialNumber]?.serve(it) }
}
