/*
 * Answers capability questions by looking the model up in one fixed table; a model absent from it,
 * such as Unknown, gets false for every capability and a null model string.
 */
package com.starmicronics.stario10.printerspec

import com.starmicronics.stario10.StarPrinterModel

/**
 * What each model supports: its name for the command parser, printing, auto switch interface and
 * the setting connection (Wi-Fi setup over Bluetooth LE), and peripherals (drawer, input device
 * and display).
 */
internal object PrinterModelSupport {
    /**
     * modelString is null where the command parser has no name for the model.
     */
    private class Support(
        val modelString: String?,
        val printing: Boolean,
        val autoSwitchInterface: Boolean,
        val setting: Boolean,
        val peripherals: Boolean,
    )

    private val table = mapOf(
        StarPrinterModel.StandardReceipt to Support("StandardReceipt", printing = true, autoSwitchInterface = true, setting = false, peripherals = true),
        StarPrinterModel.MobileReceipt to Support("MobileReceipt", printing = true, autoSwitchInterface = false, setting = false, peripherals = false),
        StarPrinterModel.WirelessSetupReceipt to Support("WirelessSetupReceipt", printing = true, autoSwitchInterface = true, setting = true, peripherals = true),
        StarPrinterModel.LegacyReceipt to Support(null, printing = false, autoSwitchInterface = false, setting = false, peripherals = false),
    )

    /**
     * Printing support alone decides whether a model counts as supported, so LegacyReceipt is
     * known yet unsupported.
     */
    fun isSupportedModel(model: StarPrinterModel): Boolean = table[model]?.printing == true
    fun isSettingSupported(model: StarPrinterModel): Boolean = table[model]?.setting == true
    fun isAutoSwitchInterfaceSupported(model: StarPrinterModel): Boolean = table[model]?.autoSwitchInterface == true
    /**
     * PrinterMonitor uses this to decide whether to watch the drawer, input device and display.
     */
    fun hasPeripherals(model: StarPrinterModel): Boolean = table[model]?.peripherals == true
    fun getModelString(model: StarPrinterModel): String? = table[model]?.modelString
}
