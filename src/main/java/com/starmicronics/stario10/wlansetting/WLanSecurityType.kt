/*
 * Wi-Fi security kinds, which requests and replies carry by exact constant name.
 */
package com.starmicronics.stario10.wlansetting

enum class WLanSecurityType {
    None,
    WPA2Personal,
    WPA3Personal,
}
