/*
 * Drives a printer's wireless LAN setup over a connection that the base StarPrinterSetting class
 * opens. Opening builds a controller from the port and the printer model. Each public operation
 * then runs as a coroutine in the base scope and holds the shared mutex, so these calls run one at
 * a time. It rejects the call when the setting is not open, then forwards to the controller with
 * the shared communication timeout. Callers must open the setting before any of these operations.
 */
package com.starmicronics.stario10.wlansetting

import android.content.Context
import com.starmicronics.stario10.StarConnectionSettings
import com.starmicronics.stario10.StarIO10ErrorMessage
import com.starmicronics.stario10.StarIO10InvalidOperationException
import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.StarPrinterSetting
import com.starmicronics.stario10.WLanSettingServiceStatus
import com.starmicronics.stario10.log.Logger
import com.starmicronics.stario10.wlansetting.wlanSettingcontrol.WLanSettingController
import com.starmicronics.stario10.wlansetting.wlanSettingcontrol.WLanSettingControllerFactory
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.withLock

class StarWLanSetting(connectionSettings: StarConnectionSettings, context: Context): StarPrinterSetting(connectionSettings, context) {
    /**
     * Copying the existing setting's information lets serviceStatus answer straight away, before
     * this instance is opened.
     */
    constructor(starPrinterSetting: StarPrinterSetting): this(starPrinterSetting.connectionSettings, starPrinterSetting.context) {
        information = starPrinterSetting.information
    }

    /**
     * Stays null until internalOpen has built it. Each run helper throws StarIO10UnknownException
     * while it is still null.
     */
    private var controller: WLanSettingController? = null

    // Only reported when the Bluetooth LE information says the service is available.
    val serviceStatus: WLanSettingServiceStatus?
        get() = information?.bluetoothLEInformation?.takeIf { it.supportsWLanSetting() }?.wLanSettingServiceStatus()

    fun initSetting(): Deferred<Unit> {
        Logger.of(this).log { Logger.callMessage() }

        // The not-opened check runs inside the async block, so the caller gets that exception when
        // awaiting the Deferred, not from this call itself.
        return getScope().async {
            getMutex().withLock {
                if (!isOpened()) {
                    val exception = StarIO10InvalidOperationException(StarIO10ErrorMessage.NotOpened.message())

                    Logger.of(this).log { Logger.describe(exception) }

                    throw exception
                }

                runInitSetting()
            }
        }
    }

    override fun internalOpen(timeout: Int) {
        // The base open must run first, because the controller below is built from the port and
        // information that the base class holds.
        super.internalOpen(timeout)

        // If either port or information is null, or the factory yields null, the chain ends in
        // null and the open fails with StarIO10UnknownException.
        controller = port?.let { port ->
            information?.let { information ->
                WLanSettingControllerFactory.create(port, information.model)
            }
        } ?: run {
            val exception = StarIO10UnknownException(StarIO10ErrorMessage.unknownErrorMessage())

            Logger.of(this).log { Logger.describe(exception) }

            throw exception
        }
    }

    private fun runInitSetting() {
        // The elvis branch only triggers when controller is null, meaning the setting was never
        // opened successfully. The initSetting call itself returns nothing to test.
        controller?.initSetting(communicationTimeout) ?: run {
            val exception = StarIO10UnknownException(StarIO10ErrorMessage.unknownErrorMessage())

            Logger.of(this).log { Logger.describe(exception) }

            throw exception
        }
    }

    fun loadCurrentInfo(): Deferred<CurrentWLanInfo> {
        Logger.of(this).log { Logger.callMessage() }

        return getScope().async {
            // The lock is held for the whole controller exchange, so a concurrent fetch or setup
            // waits until this read finishes.
            getMutex().withLock {
                if (!isOpened()) {
                    val exception = StarIO10InvalidOperationException(StarIO10ErrorMessage.NotOpened.message())

                    Logger.of(this).log { Logger.describe(exception) }

                    throw exception
                }

                runLoadCurrentInfo()
            }
        }
    }

    private fun runLoadCurrentInfo(): CurrentWLanInfo {
        // A null controller ends in the same unknown-error path as the other helpers. Otherwise
        // the controller's result is returned unchanged.
        return controller?.loadCurrentInfo(communicationTimeout) ?: run {
            val exception = StarIO10UnknownException(StarIO10ErrorMessage.unknownErrorMessage())

            Logger.of(this).log { Logger.describe(exception) }

            throw exception
        }
    }

    fun fetchNearbyAccessPointInfo(): Deferred<List<NearbyAccessPointInfo>> {
        Logger.of(this).log { Logger.callMessage() }

        return getScope().async {
            getMutex().withLock {
                if (!isOpened()) {
                    val exception = StarIO10InvalidOperationException(StarIO10ErrorMessage.NotOpened.message())

                    Logger.of(this).log { Logger.describe(exception) }

                    throw exception
                }

                runFetchNearbyAccessPointInfo()
            }
        }
    }

    private fun runFetchNearbyAccessPointInfo(): List<NearbyAccessPointInfo> {
        // The list comes straight from the controller. An empty list is returned as is and is not
        // treated as an error.
        return controller?.fetchNearbyAccessPointInfo(communicationTimeout) ?: run {
            val exception = StarIO10UnknownException(StarIO10ErrorMessage.unknownErrorMessage())

            Logger.of(this).log { Logger.describe(exception) }

            throw exception
        }
    }

    /**
     * The access point settings are passed to the controller as given, along with the shared
     * communication timeout; the log shows them without the password.
     */
    fun setupConnection(apInfo: APInfo): Deferred<Unit> {
        Logger.of(this).log { Logger.callMessageWithArgs("wlanMode : ${apInfo.wlanMode} ssid : ${apInfo.ssid}, securityType : ${apInfo.securityType}") }

        return getScope().async {
            getMutex().withLock {
                if (!isOpened()) {
                    val exception = StarIO10InvalidOperationException(StarIO10ErrorMessage.NotOpened.message())

                    Logger.of(this).log { Logger.describe(exception) }

                    throw exception
                }

                runSetupConnection(apInfo)
            }
        }
    }

    /**
     * Runs under the mutex held by setupConnection, so no other controller call on this instance
     * can interleave with writing the access point settings.
     */
    private fun runSetupConnection(apInfo: APInfo) {
        controller?.setupConnection(
            apInfo,
            communicationTimeout
        ) ?: run {
            val exception = StarIO10UnknownException(StarIO10ErrorMessage.unknownErrorMessage())

            Logger.of(this).log { Logger.describe(exception) }

            throw exception
        }
    }
}
