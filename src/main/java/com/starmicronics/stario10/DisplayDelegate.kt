/*
 * Callbacks for display connection changes and communication errors; all default to nothing.
 */
package com.starmicronics.stario10

abstract class DisplayDelegate {
    open fun onConnected() {}
    open fun onDisconnected() {}
    open fun onCommunicationError(e: StarIO10Exception) {}
}
