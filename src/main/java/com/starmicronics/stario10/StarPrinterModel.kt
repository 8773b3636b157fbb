package com.starmicronics.stario10

/**
 * Models the library knows; what each supports is in PrinterModelSupport.
 */
enum class StarPrinterModel {
    Unknown,
    StandardReceipt,
    MobileReceipt,
    WirelessSetupReceipt,
    LegacyReceipt,
}
