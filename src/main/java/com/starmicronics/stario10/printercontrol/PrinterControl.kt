package com.starmicronics.stario10.printercontrol

import com.starmicronics.stario10.StarConfigurationSetResult
import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.StarSpoolJobSettings
import com.starmicronics.stario10.StarSpoolJobStatus
import com.starmicronics.stario10.command.StarConfigurationArea
import com.starmicronics.stario10.printerport.PrinterPort
import com.starmicronics.stario10.rawport.Frame
import com.starmicronics.stario10.spooler.SpoolJobInfo

internal class PrinterControl(private val port: PrinterPort, private val model: StarPrinterModel) {
    fun send(data: List<Byte>, timeout: Int) {
        Frame.exchange(port.rawPort(), Frame.PRINT, data.toByteArray(), timeout)
    }

    fun spool(data: List<Byte>, settings: StarSpoolJobSettings, spoolJobInfo: SpoolJobInfo, timeout: Int): Int = TODO()

    fun getSpoolJobStatus(jobId: Int, timeout: Int): StarSpoolJobStatus = TODO()

    fun getSpoolJobStatusList(count: Int, timeout: Int): List<StarSpoolJobStatus> = TODO()

    fun getStarConfiguration(area: StarConfigurationArea, password: String?, timeout: Int): String = TODO()

    fun setStarConfiguration(configuration: String, timeout: Int): StarConfigurationSetResult = TODO()
}
