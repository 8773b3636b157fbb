/*
 * Wi-Fi roles, which the setting requests and replies carry by exact constant name.
 */
package com.starmicronics.stario10.wlansetting

enum class WLanMode {
    Infrastructure,
    AccessPoint,
}
