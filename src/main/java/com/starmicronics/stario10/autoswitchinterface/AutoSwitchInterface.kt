package com.starmicronics.stario10.autoswitchinterface

import android.content.Context
import com.starmicronics.stario10.printerport.PrinterPort

internal object AutoSwitchInterface {
    fun detect(port: PrinterPort, timeout: Int): StarConnectionIdentifier = TODO()
    fun store(identifier: StarConnectionIdentifier, context: Context) { TODO() }
    fun resolve(identifier: StarConnectionIdentifier, context: Context): StarConnectionIdentifier? = TODO()
}
