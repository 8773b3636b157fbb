/*
 * Builds discovery managers from a list of interface types. An empty list is logged and rejected,
 * and duplicate types are dropped. One remaining type yields a single manager, and several types
 * are wrapped in a composite manager. Only BluetoothLE is accepted; any other type is logged and
 * throws.
 */
package com.starmicronics.stario10

import android.content.Context
import com.starmicronics.stario10.log.Logger
import com.starmicronics.stario10.starsettingdevicediscoverymanager.BluetoothLeDiscoveryManager
import com.starmicronics.stario10.starsettingdevicediscoverymanager.CompositeDeviceDiscoveryManager

class StarSettingDeviceDiscoveryManagerFactory private constructor() {

    companion object {

        /**
         * Builds the manager for a single type. An unsupported type throws here, which also aborts
         * the list-based create before any composite is built.
         */
        private fun create(interfaceType: InterfaceType, context: Context): StarSettingDeviceDiscoveryManager {
            Logger.of(this).log {
                Logger.formatArguments(arrayOf(interfaceType))
            }

            return when (interfaceType) {
                InterfaceType.BluetoothLE -> BluetoothLeDiscoveryManager(context)
                else -> {
                    val e = StarIO10ArgumentException(StarIO10ErrorMessage.NotSupportedInterface.message())

                    Logger.of(this).log {
                        Logger.describe(e)
                    }

                    throw e
                }
            }
        }

        fun create(interfaceTypes: List<InterfaceType>, context: Context): StarSettingDeviceDiscoveryManager {
            Logger.of(this).log {
                Logger.formatArguments(arrayOf(interfaceTypes))
            }

            if (interfaceTypes.isEmpty()) {
                val e = StarIO10ArgumentException(StarIO10ErrorMessage.InterfaceIsNotSpecified.message())

                Logger.of(this).log {
                    Logger.describe(e)
                }

                throw e
            }

            // Removes duplicates through a set while keeping first-seen order. For example,
            // [BluetoothLE, BluetoothLE] becomes [BluetoothLE] and takes the single-manager
            // branch.
            val targetInterfaceTypes = setOf(*interfaceTypes.toTypedArray()).toList()

            if (targetInterfaceTypes.size == 1) {
                // interfaceTypes[0] is the only distinct type here, since every other entry
                // duplicates it.
                return create(interfaceTypes[0], context)
            } else {
                val managers = mutableListOf<StarSettingDeviceDiscoveryManager>()

                for (interfaceType in targetInterfaceTypes) {
                    managers.add(create(interfaceType, context))
                }

                return CompositeDeviceDiscoveryManager(managers, context)
            }
        }
    }
}
