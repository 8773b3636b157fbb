/*
 * Holds one printer status snapshot. It has five flags that only code inside the module can
 * change, and one detail object that is exposed both internally and through a public-typed
 * property.
 */
package com.starmicronics.stario10

import android.util.Log
import com.starmicronics.stario10.util.InformationMapper

class StarPrinterStatus {

    /**
     * Logs a warning on every call. It then returns a new mutable map that InformationMapper fills
     * from the detail object.
     */
    fun getReserved(): Map<String, Any> {
        Log.w("StarPrinterStatus", "Reserved parameter.")

        val params = mutableMapOf<String, Any>()

        params.putAll(InformationMapper.toMap(detailInternal))

        return params
    }

    /**
     * Starts as true, unlike the other four flags, which start false.
     */
    var hasError: Boolean = true
        internal set
    var coverOpen: Boolean = false
        internal set
    var drawerOpenCloseSignal: Boolean = false
        internal set
    var paperEmpty: Boolean = false
        internal set
    var paperNearEmpty: Boolean = false
        internal set

    internal val detailInternal = StarPrinterStatusDetailInternal()

    /**
     * This is the same instance as detailInternal, so internal updates show through this property.
     */
    val detail: StarPrinterStatusDetail = detailInternal

    override fun toString(): String {
        return "hasError : $hasError, coverOpen : $coverOpen, drawerOpenCloseSignal : $drawerOpenCloseSignal, paperEmpty : $paperEmpty, paperNearEmpty : $paperNearEmpty"
    }
}
