/*
 * Holds an Android BluetoothDevice as printer information.
 */
package com.starmicronics.stario10.printerinformation

import android.bluetooth.BluetoothDevice

internal class BluetoothInformation(val device: BluetoothDevice)
