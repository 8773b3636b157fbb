package com.starmicronics.stario10

/**
 * Changes of the printer's state while it is open; override the callbacks of interest.
 */
abstract class PrinterDelegate {
    open fun onReady() {}
    open fun onError() {}
    open fun onPaperReady() {}
    open fun onPaperNearEmpty() {}
    open fun onPaperEmpty() {}
    open fun onCoverOpened() {}
    open fun onCoverClosed() {}
    open fun onCommunicationError(e: StarIO10Exception) {}
}
