package com.starmicronics.stario10.rawport

/**
 * Who opens a raw port: a StarPrinter, or a StarPrinterSetting (the only user of Bluetooth LE).
 */
internal enum class PortSource {
    Printer,
    PrinterSetting,
}
