/*
 * Wraps each printer request in a Frame.exchange on the port's raw port and converts the reply.
 * Printing and configuration send raw bytes, while spool requests send JSON objects and read typed
 * fields back, where optInt and optString turn missing fields into 0 and empty strings.
 */
package com.starmicronics.stario10.printercontrol

import android.util.Base64
import com.starmicronics.stario10.StarConfigurationSetResult
import com.starmicronics.stario10.StarIO10ErrorMessage
import com.starmicronics.stario10.StarIO10InvalidResponseException
import com.starmicronics.stario10.StarSpoolJobSettings
import com.starmicronics.stario10.StarSpoolJobStatus
import com.starmicronics.stario10.command.StarConfigurationArea
import com.starmicronics.stario10.printerport.PrinterPort
import com.starmicronics.stario10.rawport.Frame
import com.starmicronics.stario10.spooler.SpoolJobInfo
import org.json.JSONObject

/**
 * Printing, spool jobs and configuration over the printer port. A spool job travels as JSON with
 * its data in Base64; a job status is {"jobId", "state", "note"}.
 */
internal class PrinterControl(private val port: PrinterPort) {
    /**
     * The reply is discarded; only completion matters.
     */
    fun send(data: List<Byte>, timeout: Int) {
        Frame.exchange(port.rawPort(), Frame.PRINT, data.toByteArray(), timeout)
    }

    fun spool(data: List<Byte>, settings: StarSpoolJobSettings, spoolJobInfo: SpoolJobInfo, timeout: Int): Int {
        val request = JSONObject()
            .put("data", Base64.encodeToString(data.toByteArray(), Base64.NO_WRAP))
            .put("isRetryEnabled", settings.isRetryEnabled)
            .put("timeout", settings.timeout)
            .put("note", settings.note)
            .put("ipAddress", spoolJobInfo.ipAddress)
            .put("applicationName", spoolJobInfo.applicationName)
            .put("deviceName", spoolJobInfo.deviceName)
            .put("osVersionName", spoolJobInfo.osVersionName)
            .put("macAddress", spoolJobInfo.macAddress)
        // The printer's job id, or 0 when the reply has none.
        return Frame.exchange(port.rawPort(), Frame.SPOOL, request, timeout).optInt("jobId")
    }

    fun getSpoolJobStatus(jobId: Int, timeout: Int): StarSpoolJobStatus =
        toStatus(Frame.exchange(port.rawPort(), Frame.SPOOL_STATUS, JSONObject().put("jobId", jobId), timeout))

    fun getSpoolJobStatusList(count: Int, timeout: Int): List<StarSpoolJobStatus> {
        // A reply without a jobs array is invalid; count is passed to the printer unchanged.
        val jobs = Frame.exchange(port.rawPort(), Frame.SPOOL_LIST, JSONObject().put("count", count), timeout).optJSONArray("jobs")
            ?: throw StarIO10InvalidResponseException(StarIO10ErrorMessage.InvalidResponse.message())
        return (0 until jobs.length()).map { toStatus(jobs.getJSONObject(it)) }
    }

    private fun toStatus(job: JSONObject) = StarSpoolJobStatus(job.optInt("jobId"), job.optString("state"), job.optString("note"))

    /**
     * The configuration of the area as JSON text; the printer checks the password where it has one.
     */
    fun getStarConfiguration(area: StarConfigurationArea, password: String?, timeout: Int): String {
        // A null password leaves the key out of the request, since JSONObject.put with a null
        // value removes the key.
        val request = JSONObject().put("area", area.name).put("password", password)
        // The reply bytes are decoded with the platform default charset.
        return String(Frame.exchange(port.rawPort(), Frame.GET_CONFIGURATION, request.toString().toByteArray(), timeout))
    }

    fun setStarConfiguration(configuration: String, timeout: Int): StarConfigurationSetResult {
        // The result must match an entry name exactly, such as "RestartRequired"; any other text,
        // including a missing field read as an empty string, throws an invalid response exception.
        val result = Frame.parse(Frame.exchange(port.rawPort(), Frame.SET_CONFIGURATION, configuration.toByteArray(), timeout)).optString("result")
        return StarConfigurationSetResult.entries.find { it.name == result }
            ?: throw StarIO10InvalidResponseException(StarIO10ErrorMessage.InvalidResponse.message())
    }
}
