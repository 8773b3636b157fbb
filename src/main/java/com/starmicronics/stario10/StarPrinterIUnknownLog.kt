/*
 * Wraps an unknown exception as a Function0 whose text Logger.describe builds only when invoked.
 */
package com.starmicronics.stario10

import com.starmicronics.stario10.log.Logger

internal class StarPrinterIUnknownLog(private val exception: StarIO10UnknownException) :
    Function0<String> {

    override fun invoke(): String {
        return Logger.describe(exception)
    }
}
