/*
 * Holds an Android UsbDevice as printer information.
 */
package com.starmicronics.stario10.printerinformation

import android.hardware.usb.UsbDevice

internal class UsbDeviceInformation(val device: UsbDevice)
