/*
 * Holds an unknown exception so that Logger.describe turns it into text only on each invoke.
 */
package com.starmicronics.stario10

import com.starmicronics.stario10.log.Logger

internal class StarPrinterCUnknownLog(private val exception: StarIO10UnknownException) :
    Function0<String> {

    override fun invoke(): String {
        return Logger.describe(exception)
    }
}
