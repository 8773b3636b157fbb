package com.starmicronics.stario10.rawport

import com.starmicronics.stario10.StarIO10CommunicationException
import com.starmicronics.stario10.StarIO10ErrorMessage
import com.starmicronics.stario10.StarIO10TimeoutException
import com.starmicronics.stario10.StarPrinterInformation
import com.starmicronics.stario10.util.Stopwatch
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * A byte connection to one printer over one interface. Each port hands in what arrives as chunks;
 * an empty chunk marks a connection that has ended.
 */
internal abstract class RawPort {
    private val incoming = LinkedBlockingQueue<ByteArray>()
    private var pending = ByteArray(0)
    private var output: OutputStream? = null

    abstract fun open(timeout: Int)
    abstract fun close()

    /**
     * Writes to the output stream of a port that gave its streams to connectStreams.
     */
    open fun write(data: ByteArray, timeout: Int) {
        try {
            val output = output ?: throw IOException()
            output.write(data)
            output.flush()
        } catch (e: IOException) {
            throw StarIO10CommunicationException(StarIO10ErrorMessage.CommunicationFailed.message())
        }
    }

    /**
     * The printer's MAC address, where the interface knows it.
     */
    open fun address(): String? = null

    /**
     * Adds this interface's section of the information, filled from the open connection.
     */
    open fun fillInformation(information: StarPrinterInformation) {}

    protected fun arrived(data: ByteArray) {
        incoming.put(data)
    }

    /**
     * Hands in what read gives until it fails or gives -1, then marks the end.
     */
    protected fun startReader(read: (ByteArray) -> Int) {
        thread(isDaemon = true, name = "StarIO10 ${javaClass.simpleName} reader") {
            val buffer = ByteArray(4096)
            try {
                while (true) {
                    val size = read(buffer)
                    if (size < 0) break
                    if (size > 0) arrived(buffer.copyOf(size))
                }
            } catch (e: Exception) {
                // the connection has ended
            }
            arrived(ByteArray(0))
        }
    }

    protected fun connectStreams(input: InputStream, output: OutputStream) {
        this.output = output
        startReader { input.read(it) }
    }

    /**
     * Up to size bytes; empty when nothing arrives within timeout.
     */
    fun read(size: Int, timeout: Int): ByteArray {
        if (pending.isEmpty()) {
            val chunk = incoming.poll(timeout.coerceAtLeast(0).toLong(), TimeUnit.MILLISECONDS) ?: return ByteArray(0)
            if (chunk.isEmpty()) {
                incoming.put(chunk)
                throw StarIO10CommunicationException(StarIO10ErrorMessage.CommunicationFailed.message())
            }
            pending = chunk
        }
        val result = pending.copyOf(minOf(size, pending.size))
        pending = pending.copyOfRange(result.size, pending.size)
        return result
    }

    fun readExactly(size: Int, timeout: Int): ByteArray {
        val timer = Stopwatch()
        val result = ByteArrayOutputStream()
        while (result.size() < size) {
            val left = timeout - timer.elapsed().toInt()
            if (left <= 0) {
                throw StarIO10TimeoutException(StarIO10ErrorMessage.Timeout.message())
            }
            result.write(read(size - result.size(), left))
        }
        return result.toByteArray()
    }

    /**
     * Drops what arrived before, so the next read starts with a fresh reply.
     */
    fun clearInput() {
        pending = ByteArray(0)
        while (incoming.peek()?.isNotEmpty() == true) {
            incoming.poll()
        }
    }
}
