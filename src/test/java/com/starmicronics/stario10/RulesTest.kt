/*
 * Checks rules that need no connection. These cover how stored connection identifiers match and
 * normalise, and how a service-status word maps to flags. They also cover how ErrorThrower maps
 * numeric ids to exceptions, and which arguments the command parser and the discovery factory
 * reject.
 */
package com.starmicronics.stario10

import com.starmicronics.stario10.autoswitchinterface.StarConnectionIdentifier
import com.starmicronics.stario10.autoswitchinterface.StarConnectionIdentifier.Companion.UNAVAILABLE_MARKER
import com.starmicronics.stario10.starxpandcommand.StarXpandCommandParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Sets only the MAC, Bluetooth and specified identifiers; every other field stays as the
     * constructor leaves it.
     */
    private fun identifier(mac: String?, bluetooth: String?, specified: String? = null) = StarConnectionIdentifier().apply {
        macAddress = mac
        bluetoothAddress = bluetooth
        specifiedIdentifier = specified
    }

    @Test
    fun identifiersMatchOnAnyKnownHardwareIdentifierButNeverOnTheMarker() {
        // The Bluetooth address holds UNAVAILABLE_MARKER, so a match can only come through the MAC
        // address or the specified identifier.
        val stored = identifier("00:11:62:AA:BB:CC", UNAVAILABLE_MARKER, "printer-1")
        assertTrue(stored.equalsPrinter(identifier("00:11:62:AA:BB:CC", null)))
        // This MAC differs from the stored one in the last digit, and a marker on both sides still
        // does not count as a match.
        assertFalse(stored.equalsPrinter(identifier("00:11:62:AA:BB:CD", UNAVAILABLE_MARKER)))
        assertFalse(stored.equalsPrinter(identifier(null, null)))
        assertTrue(stored.equalsSpecifiedIdentifier(identifier(null, null, "printer-1")))
        // Even two equal markers in specifiedIdentifier must not match.
        assertFalse(identifier(null, null, UNAVAILABLE_MARKER).equalsSpecifiedIdentifier(identifier(null, null, UNAVAILABLE_MARKER)))

        // Both forms should normalise to "00:11:62:AA:BB:CC". Example: "0011.62aa.bbcc" keeps only
        // letters and digits as "001162aabbcc", which uppercases and pairs into
        // "00:11:62:AA:BB:CC", the same as IdentifierNormalizer.normalize gives.
        val written = identifier("00-11-62-aa-bb-cc", "0011.62aa.bbcc")
        written.unifyFormat()
        assertEquals("00:11:62:AA:BB:CC", written.macAddress)
        assertEquals("00:11:62:AA:BB:CC", written.bluetoothAddress)
        // The WLAN MAC and USB serial were never set, so not every identifier is present.
        assertFalse(written.allIdentifierSet())
    }

    @Test
    fun serviceStatusReadsOneBitOfTheLowByteEach() {
        // 0x105 has low byte 0x05, with bits 0 and 2 set. Read together with SettingTest's 0x03,
        // the expectations put infrastructure mode on bit 0, wired LAN on bit 1 and AP connection
        // on bit 2, and the 0x100 bit must be ignored.
        val status = WLanSettingServiceStatus(0x105)
        assertTrue(status.isInfrastructureMode)
        assertFalse(status.isConnectedWiredLan)
        assertTrue(status.isAPConnectionSucceeded)
    }

    @Test
    fun errorThrowerBuildsTheExceptionTheIdsName() {
        val e = assertThrows(StarIO10ArgumentException::class.java) {
            // The first argument 2 is expected to select StarIO10ArgumentException, and the code
            // and message are passed as ordinals of their enums.
            ErrorThrower.throwError(2, StarIO10ErrorCode.PasswordIncorrect.ordinal, StarIO10ErrorMessage.PasswordIncorrect.ordinal)
        }
        assertEquals(StarIO10ErrorMessage.PasswordIncorrect.message(), e.message)
        assertEquals(StarIO10ErrorCode.PasswordIncorrect, e.errorCode)
        // Ids that match nothing fall back to StarIO10UnknownException with the generic message.
        val unknown = assertThrows(StarIO10UnknownException::class.java) { ErrorThrower.throwError(99, 99, 99) }
        assertEquals(StarIO10ErrorMessage.unknownErrorMessage(), unknown.message)
    }

    @Test
    fun theParserNeedsAKnownEmulationAndAModelString() {
        // An Unknown emulation and a LegacyReceipt model must each make the constructor throw.
        assertThrows(StarIO10UnknownException::class.java) { StarXpandCommandParser(StarPrinterEmulation.Unknown, StarPrinterModel.StandardReceipt) }
        assertThrows(StarIO10UnknownException::class.java) { StarXpandCommandParser(StarPrinterEmulation.StarPRNT, StarPrinterModel.LegacyReceipt) }
    }

    @Test
    fun discoveryNeedsASupportedInterface() {
        val context = RuntimeEnvironment.getApplication()
        val empty = assertThrows(StarIO10ArgumentException::class.java) {
            // An empty list and a list that includes LAN are rejected with different messages;
            // DiscoveryTest shows that BluetoothLE alone is accepted.
            StarSettingDeviceDiscoveryManagerFactory.create(listOf(), context)
        }
        assertEquals(StarIO10ErrorMessage.InterfaceIsNotSpecified.message(), empty.message)
        val lan = assertThrows(StarIO10ArgumentException::class.java) {
            StarSettingDeviceDiscoveryManagerFactory.create(listOf(InterfaceType.BluetoothLE, InterfaceType.Lan), context)
        }
        assertEquals(StarIO10ErrorMessage.NotSupportedInterface.message(), lan.message)
    }
}
