package com.starmicronics.stario10.log

import android.util.Log

/**
 * Debug log of the library's calls through android.util.Log under the tag "StarIO10"; a message
 * is built only when that tag logs at DEBUG.
 */
object Logger {
    private const val TAG = "StarIO10"

    class Target internal constructor(private val name: String) {
        fun log(message: () -> String) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "$name: ${message()}")
            }
        }
    }

    fun of(source: Any): Target = Target(source.javaClass.simpleName)
    fun getLogger(source: Any): Target = of(source)

    fun formatArguments(arguments: Array<out Any?>): String = arguments.joinToString(", ", "(", ")")
    fun describeArguments(arguments: Array<out Any?>): String = formatArguments(arguments)
    fun callMessage(): String = formatArguments(emptyArray())
    fun callMessageWithArgs(argument: Any?): String = formatArguments(arrayOf(argument))
    fun closeMessage(): String = callMessage()

    fun describe(value: Any?): String = value.toString()
    fun errorMessage(exception: Throwable): String = describe(exception)
    fun formatException(exception: Throwable): String = describe(exception)
    fun a(value: Any? = null): String = if (value == null) callMessage() else describe(value)
}
