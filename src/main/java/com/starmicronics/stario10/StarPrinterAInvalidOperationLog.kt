/*
 * Wraps an invalid-operation exception as a Function0 whose text Logger.describe builds only when
 * invoked.
 */
package com.starmicronics.stario10

import com.starmicronics.stario10.log.Logger

internal class StarPrinterAInvalidOperationLog(private val exception: StarIO10InvalidOperationException) :
    Function0<String> {

    override fun invoke(): String {
        return Logger.describe(exception)
    }
}
