/*
 * Callbacks for drawer signal switches and communication errors; all default to nothing.
 */
package com.starmicronics.stario10

abstract class DrawerDelegate {
    open fun onOpenCloseSignalSwitched(openCloseSignal: Boolean) {}
    open fun onCommunicationError(e: StarIO10Exception) {}
}
