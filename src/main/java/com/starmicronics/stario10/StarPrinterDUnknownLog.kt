/*
 * Defers describing an unknown exception: each invoke passes it to Logger.describe and returns
 * that text.
 */
package com.starmicronics.stario10

import com.starmicronics.stario10.log.Logger

internal class StarPrinterDUnknownLog(private val exception: StarIO10UnknownException) : Function0<String> {

    override fun invoke(): String {
        return Logger.describe(exception)
    }
}
