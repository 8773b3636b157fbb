/*
 * Turns a command string into printer bytes for one printer emulation and model. The constructor
 * maps both to the strings the native parser expects and throws an unknown-error exception, after
 * logging it, when either cannot be mapped. parse loads the native library, can first fill a
 * template through native replacement, and then parses the resulting command.
 */
package com.starmicronics.stario10.starxpandcommand

import com.starmicronics.stario10.ErrorThrower
import com.starmicronics.stario10.StarIO10ErrorMessage
import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.StarPrinterEmulation
import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.log.Logger
import com.starmicronics.stario10.printerspec.PrinterModelSupport

class StarXpandCommandParser internal constructor(
    emulation: StarPrinterEmulation,
    model: StarPrinterModel,
) {
    private val emulationStr: String

    private val modelStr: String

    init {
        // The Unknown emulation has no native name, so construction stops here.
        emulationStr = when (emulation) {
            StarPrinterEmulation.EscPos -> "EscPos"
            StarPrinterEmulation.EscPosMobile -> "EscPosMobile"
            StarPrinterEmulation.StarDot -> "StarDot"
            StarPrinterEmulation.StarLine -> "StarLine"
            StarPrinterEmulation.StarGraphic -> "StarGraphic"
            StarPrinterEmulation.StarPRNT -> "StarPRNT"
            StarPrinterEmulation.Unknown -> {
                val e = StarIO10UnknownException(StarIO10ErrorMessage.unknownErrorMessage())
                Logger.of(this).log { "$e" }
                throw e
            }
        }
        // A null model string from PrinterModelSupport is treated like an unknown emulation.
        modelStr = PrinterModelSupport.getModelString(model) ?: run {
            val e = StarIO10UnknownException(StarIO10ErrorMessage.unknownErrorMessage())
            Logger.of(this).log { "$e" }
            throw e
        }
    }

    private external fun parseFromJni(command: String, emulation: String, model: String): ByteArray

    private external fun replaceFromJni(command: String, fieldData: String): ReplacementResult

    fun parse(data: String, template: String?): List<Byte> {
        // This must run before either external function is called.
        System.loadLibrary("StarXpandCommandParser")
        var replacedCommand = data
        // With a template, its fields are filled from data and the result is parsed instead
        if (template != null) {
            val replacementResult = replaceFromJni(template, data)
            // An errorTypeId of -1 means success; any other value is passed with its code and
            // message id to ErrorThrower.
            if (replacementResult.errorTypeId != -1) {
                ErrorThrower.throwError(
                    replacementResult.errorTypeId,
                    replacementResult.errorCode,
                    replacementResult.errorMessageId
                )
            }
            replacedCommand = replacementResult.command
        }
        // The returned ByteArray is converted to a List<Byte>.
        return parseFromJni(replacedCommand, emulationStr, modelStr).toList()
    }
}
