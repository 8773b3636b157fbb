/*
 * Holds an Android UsbAccessory as printer information.
 */
package com.starmicronics.stario10.printerinformation

import android.hardware.usb.UsbAccessory

internal class UsbAccessoryInformation(val accessory: UsbAccessory)
