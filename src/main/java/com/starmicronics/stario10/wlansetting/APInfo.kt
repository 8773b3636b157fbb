package com.starmicronics.stario10.wlansetting

/**
 * @property wlanMode 無線LANモード
 * @property ssid SSID
 * @property securityType 無線LANのセキュリティタイプ
 * @property password 無線LANパスワード
 */
class APInfo(
    var wlanMode: WLanMode,
    var ssid: String,
    var securityType: WLanSecurityType,
    var password: String
) {
    /**
     * Lists all four fields, password included, as "name : value" pairs in declaration order.
     */
    override fun toString(): String {
        var str = ""
        str += "wlanMode : $wlanMode"
        str += " ssid : $ssid"
        str += ", securityType : $securityType"
        str += ", password : $password"
        return str
    }
}
