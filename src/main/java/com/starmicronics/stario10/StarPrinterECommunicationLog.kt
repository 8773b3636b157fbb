/*
 * Holds a communication exception so that Logger.describe turns it into log text only on each
 * invoke.
 */
package com.starmicronics.stario10

import com.starmicronics.stario10.log.Logger

internal class StarPrinterECommunicationLog(private val exception: StarIO10CommunicationException) : Function0<String> {

    override fun invoke(): String {
        return Logger.describe(exception)
    }
}
