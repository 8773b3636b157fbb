/*
 * Wraps a raw port in a SettingPort with no other setup.
 */
package com.starmicronics.stario10.printersettingport

import com.starmicronics.stario10.rawport.RawPort

internal object SettingPortFactory {
    fun create(rawPort: RawPort): SettingPort = SettingPort(rawPort)
}
