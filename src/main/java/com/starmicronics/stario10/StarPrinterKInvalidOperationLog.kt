/*
 * Defers describing an invalid-operation exception: each invoke passes it to Logger.describe and
 * returns that text.
 */
package com.starmicronics.stario10

import com.starmicronics.stario10.log.Logger

internal class StarPrinterKInvalidOperationLog(private val exception: StarIO10InvalidOperationException) :
    Function0<String> {

    override fun invoke(): String {
        return Logger.describe(exception)
    }
}
