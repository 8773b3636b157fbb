/*
 * Receives the failure that ended PrinterMonitor's status polling.
 */
package com.starmicronics.stario10.monitor

import com.starmicronics.stario10.StarIO10Exception

internal interface MonitorErrorListener {
    fun onError(e: StarIO10Exception)
}
