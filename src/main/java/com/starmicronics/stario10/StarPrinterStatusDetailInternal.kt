package com.starmicronics.stario10

/**
 * The status detail with the fields only the library reads.
 */
internal class StarPrinterStatusDetailInternal : StarPrinterStatusDetail() {
    /**
     * Bytes the input device has sent that wait in the printer to be read.
     */
    var inputDataLength: Int = 0
}
