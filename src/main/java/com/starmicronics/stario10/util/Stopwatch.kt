/*
 * Measures whole milliseconds since construction or the last start(), using the monotonic nanoTime
 * clock.
 */
package com.starmicronics.stario10.util

class Stopwatch {
    private var startedAt = System.nanoTime()

    fun start() {
        startedAt = System.nanoTime()
    }

    /**
     * Milliseconds since start.
     */
    fun elapsed(): Long = (System.nanoTime() - startedAt) / 1_000_000
}
