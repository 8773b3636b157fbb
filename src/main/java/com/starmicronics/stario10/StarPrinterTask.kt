package com.starmicronics.stario10

import android.content.Context
import com.starmicronics.stario10.rawport.RawPort
import java.util.ArrayList
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Job

/**
 * Opens a raw port, registers it and cancels the other jobs; errors are collected
 * and the given job is completed in every case.
 */
internal fun runPrinterTask(
    interfaceType: InterfaceType,
    identifier: String,
    timeout: Int,
    context: Context,
    rawPortsLock: ReentrantLock,
    rawPorts: ArrayList<RawPort>,
    jobsLock: ReentrantLock,
    jobs: ArrayList<Job>,
    errorsLock: ReentrantLock,
    errors: ArrayList<StarIO10Exception>,
    mutableJob: CompletableJob,
) {
    try {
        // If the open throws, nothing is registered and no other job is cancelled.
        val rawPort = PortFactory.open(interfaceType, identifier, timeout, context)

        // The port is registered before the other jobs are cancelled.
        rawPortsLock.withLock {
            rawPorts.add(rawPort)
        }

        // Once a port opens, every other job is cancelled; only the current job is spared.
        jobsLock.withLock {
            jobs.forEach { job ->
                if (job != mutableJob) job.cancel() // Cancel the task except the current task.
            }
        }
    } catch (starIO10Exception: StarIO10Exception) {
        // The list gets its own lock because several tasks may fail at the same time.
        errorsLock.withLock {
            errors.add(starIO10Exception)
        }
    } catch (exception: Exception) {
        // Other failures are recorded as unknown errors, so the failure is not lost.
        errorsLock.withLock {
            errors.add(StarIO10UnknownException(exception.toString()))
        }
    } finally {
        // Completing under jobsLock keeps this from interleaving with another task's cancel loop.
        jobsLock.withLock {
            mutableJob.complete()
        }
    }
}
