/*
 * A single shared, stateless function that returns Logger.callMessage() on every invoke.
 */
package com.starmicronics.stario10

import com.starmicronics.stario10.log.Logger

internal object StarPrinterLDefaultLog : Function0<String> {

    override fun invoke(): String {
        return Logger.callMessage()
    }
}
