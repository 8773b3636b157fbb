package com.starmicronics.stario10

/**
 * How the printer handles a spool job: whether it retries printing after an error, how many
 * seconds it keeps the job waiting, and a note kept with the job.
 */
class StarSpoolJobSettings(
    var isRetryEnabled: Boolean = true,
    var timeout: Int = 3600,
    var note: String = "",
) {
    override fun toString(): String {
        return "isRetryEnabled : $isRetryEnabled, timeout : $timeout, note : $note"
    }
}
