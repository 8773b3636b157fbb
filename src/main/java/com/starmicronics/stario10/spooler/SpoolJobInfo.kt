package com.starmicronics.stario10.spooler

/**
 * Who sent a spool job, as the printer keeps it with the job.
 */
internal class SpoolJobInfo(
    val ipAddress: String,
    val applicationName: String,
    val deviceName: String,
    val osVersionName: String,
    val macAddress: String,
)
