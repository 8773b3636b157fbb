/*
 * Wraps a byte list so that Logger.describe renders it as text only when invoked.
 */
package com.starmicronics.stario10

import com.starmicronics.stario10.log.Logger

internal class StarPrinterJListLog(private val bytes: List<Byte>) : Function0<String> {

    override fun invoke(): String {
        return Logger.describe(bytes)
    }
}
