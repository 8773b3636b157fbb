/*
 * Printer command emulations; PrinterSpecResult matches a reply's emulation name to an entry,
 * falling back to Unknown.
 */
package com.starmicronics.stario10

enum class StarPrinterEmulation {
    Unknown,
    EscPos,
    EscPosMobile,
    StarDot,
    StarLine,
    StarGraphic,
    StarPRNT,
}
