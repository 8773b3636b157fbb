/*
 * Callbacks for input device connection, received bytes and communication errors; all default to
 * nothing.
 */
package com.starmicronics.stario10

abstract class InputDeviceDelegate {
    open fun onConnected() {}
    open fun onDisconnected() {}
    open fun onDataReceived(data: List<Byte>) {}
    open fun onCommunicationError(e: StarIO10Exception) {}
}
