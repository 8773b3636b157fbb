package com.starmicronics.stario10.rawport

import com.starmicronics.stario10.ErrorThrower
import com.starmicronics.stario10.StarIO10ErrorMessage
import com.starmicronics.stario10.StarIO10InvalidResponseException
import com.starmicronics.stario10.util.Stopwatch
import org.json.JSONException
import org.json.JSONObject
import java.nio.ByteBuffer

/**
 * The request/reply framing between the library and the printer: ESC '~', a command letter, the
 * payload length (4 bytes, big endian), then the payload. The printer answers with the same
 * letter, or with ERROR and three ids for ErrorThrower: type, code and message.
 */
internal object Frame {
    const val HEADER_SIZE = 7
    const val ERROR = 'E'
    const val SEARCH = '?'
    const val MODEL = 'M'
    const val STATUS = 'S'
    const val PRINT = 'P'
    const val INPUT_DATA = 'D'
    const val IDENTIFIERS = 'I'
    const val WLAN_INIT = 'W'
    const val WLAN_INFO = 'w'
    const val WLAN_SCAN = 'A'
    const val WLAN_SETUP = 'U'
    const val SPOOL = 'J'
    const val SPOOL_STATUS = 'j'
    const val SPOOL_LIST = 'L'
    const val GET_CONFIGURATION = 'C'
    const val SET_CONFIGURATION = 'c'

    fun encode(command: Char, payload: ByteArray): ByteArray =
        ByteBuffer.allocate(HEADER_SIZE + payload.size)
            .put(0x1B).put('~'.code.toByte()).put(command.code.toByte()).putInt(payload.size).put(payload)
            .array()

    /**
     * The command letter and payload length of a header, or null when the bytes are not one.
     */
    fun parseHeader(header: ByteArray): Pair<Char, Int>? {
        if (header.size < HEADER_SIZE || header[0] != 0x1B.toByte() || header[1] != '~'.code.toByte()) {
            return null
        }
        return Pair(header[2].toInt().toChar(), ByteBuffer.wrap(header, 3, 4).int)
    }

    fun exchange(port: RawPort, command: Char, payload: ByteArray, timeout: Int): ByteArray {
        val timer = Stopwatch()
        port.write(encode(command, payload), timeout)
        val (replyCommand, size) = parseHeader(port.readExactly(HEADER_SIZE, timeout - timer.elapsed().toInt()))
            ?: throw StarIO10InvalidResponseException(StarIO10ErrorMessage.InvalidResponse.message())
        val reply = port.readExactly(size, timeout - timer.elapsed().toInt())
        if (replyCommand == ERROR && reply.size == 3) {
            ErrorThrower.throwError(reply[0].toInt(), reply[1].toInt(), reply[2].toInt())
        }
        if (replyCommand != command) {
            throw StarIO10InvalidResponseException(StarIO10ErrorMessage.InvalidResponse.message())
        }
        return reply
    }

    fun exchange(port: RawPort, command: Char, request: JSONObject, timeout: Int): JSONObject =
        parse(exchange(port, command, request.toString().toByteArray(), timeout))

    fun parse(payload: ByteArray): JSONObject = read { JSONObject(String(payload)) }

    /**
     * Reads a reply's fields; a field that is missing or holds no valid value is an invalid response.
     */
    inline fun <T> read(fields: () -> T): T = try {
        fields()
    } catch (e: JSONException) {
        throw StarIO10InvalidResponseException(StarIO10ErrorMessage.InvalidResponse.message())
    } catch (e: IllegalArgumentException) {
        throw StarIO10InvalidResponseException(StarIO10ErrorMessage.InvalidResponse.message())
    }
}
