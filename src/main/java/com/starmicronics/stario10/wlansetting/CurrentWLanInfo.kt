package com.starmicronics.stario10.wlansetting

/**
 * @property ssid SSID
 * @property mode 無線LANの通信モード
 * @property channel 無線LANのチャンネル
 * @property bssid 接続先のアクセスポイントのBSSID(MACアドレス)
 * @property securityType 無線LANのセキュリティタイプ
 * @property rssi 無線LAN電波強度（1dBm単位）
 * @property isPassedSsid SSIDの一貫性チェック結果
 * @property isPassedSecurityType セキュリティタイプの一貫性チェック結果
 * @property isPassedSecurityKey セキュリティキーの一貫性チェック結果
 */
class CurrentWLanInfo(
    val ssid: String,
    val mode: WLanMode,
    val channel: Int,
    val bssid: String,
    val securityType: WLanSecurityType,
    val rssi: Int,
    val isPassedSsid: Boolean,
    val isPassedSecurityType: Boolean,
    val isPassedSecurityKey: Boolean,
) {
    /**
     * Joins every property as "name : value" separated by ", ", e.g. channel 6 gives "channel :
     * 6".
     */
    override fun toString(): String {
        var str = ""
        str += "ssid : $ssid"
        str += ", mode : $mode"
        str += ", channel : $channel"
        str += ", bssid : $bssid"
        // rssi is listed ahead of securityType, so this order differs from the constructor's.
        str += ", rssi : $rssi"
        str += ", securityType : $securityType"
        str += ", isPassedSsid : $isPassedSsid"
        str += ", isPassedSecurityType : $isPassedSecurityType"
        str += ", isPassedSecurityKey : $isPassedSecurityKey"
        return str
    }
}
