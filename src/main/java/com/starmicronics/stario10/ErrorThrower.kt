package com.starmicronics.stario10

/**
 * Turns the error ids of the command parser and of the printer's error replies into the exception
 * they name: the type id is the index in [types], the code a StarIO10ErrorCode ordinal and the
 * message id a StarIO10ErrorMessage ordinal.
 */
object ErrorThrower {
    internal val types = listOf(
        StarIO10InvalidOperationException::class.java,
        StarIO10CommunicationException::class.java,
        StarIO10ArgumentException::class.java,
        StarIO10UnsupportedModelException::class.java,
        StarIO10NotFoundException::class.java,
        StarIO10InUseException::class.java,
        StarIO10TimeoutException::class.java,
        StarIO10InvalidResponseException::class.java,
        StarIO10UnknownException::class.java,
    )

    fun throwError(typeId: Int, code: Int, messageId: Int): Nothing {
        val message = StarIO10ErrorMessage.entries.getOrNull(messageId)?.message() ?: StarIO10ErrorMessage.unknownErrorMessage()
        val errorCode = StarIO10ErrorCode.entries.getOrNull(code) ?: StarIO10ErrorCode.None
        val type = types.getOrNull(typeId) ?: StarIO10UnknownException::class.java
        throw type.getConstructor(String::class.java, StarIO10ErrorCode::class.java).newInstance(message, errorCode)
    }
}
