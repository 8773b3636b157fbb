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

    fun formatArguments(arguments: Array<out Any?>): String = arguments.joinToString(", ", "(", ")")
    fun callMessage(): String = formatArguments(emptyArray())
    fun callMessageWithArgs(argument: Any?): String = formatArguments(arrayOf(argument))

    fun describe(value: Any?): String = value.toString()
}
