package com.starmicronics.stario10.rawport

internal abstract class RawPort {
    abstract fun close()
    open fun address(): String? = null
}
