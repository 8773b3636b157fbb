package com.starmicronics.stario10.starxpandcommand

/**
 * What the native replacement returns: the filled command, or error ids for ErrorThrower
 * (errorTypeId -1 when there is no error).
 */
internal class ReplacementResult(
    val command: String,
    val errorTypeId: Int,
    val errorCode: Int,
    val errorMessageId: Int,
)
