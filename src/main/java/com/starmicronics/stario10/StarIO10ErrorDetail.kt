package com.starmicronics.stario10

class StarIO10ErrorDetail {
    /**
     * The last error of each interface tried by an auto switch interface open; null where none was
     * recorded.
     */
    var autoSwitchInterfaceOpenErrors: Map<InterfaceType, StarIO10Exception?> = mapOf()
        internal set

    override fun toString(): String {
        return "autoSwitchInterfaceOpenErrors : $autoSwitchInterfaceOpenErrors"
    }
}
