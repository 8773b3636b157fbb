package com.starmicronics.stario10

import com.starmicronics.stario10.log.Logger

/**
 * Deferred log text; the string passes through Logger.describe only when invoked.
 */
internal class StarPrinterFStringLog(private val text: String) : Function0<String> {

    override fun invoke(): String {
        return Logger.describe(text)
    }
}
