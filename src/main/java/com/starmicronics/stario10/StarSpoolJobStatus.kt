package com.starmicronics.stario10

/**
 * A spool job as the printer reports it; state is the printer's word for it, such as "Printed".
 */
class StarSpoolJobStatus internal constructor(
    val jobId: Int,
    val state: String,
    val note: String,
) {
    override fun toString(): String {
        return "jobId : $jobId, state : $state, note : $note"
    }
}
