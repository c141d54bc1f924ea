/*
 * Checks the conversions in Domain2DormakabaEplex one at a time. A platform cred becomes a lock
 * credential, with the cases it skips or rejects. Access modifiers become a user type, schedule
 * elements become lock schedules with passage modes, and a binary card format becomes the
 * credential's hex. The cred helper builds a cred that passes every check, and each case changes
 * only what it tests.
 */
package z9.drivers.dormakaba.eplex

import java.math.BigInteger
import java.sql.Time
import java.util.Date
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import z9.drivers.SkipDomainObjectException
import z9.drivers.UnconvertableDomainObjectException
import z9.drivers.dormakaba.eplex.api.om.LockScheduleDto
import z9.drivers.dormakaba.eplex.api.om.PassageModes
import z9.drivers.dormakaba.eplex.api.om.UserTypes
import z9.om.cred.CardPin
import z9.om.cred.Cred
import z9.om.cred.CredLifecycle
import z9.om.cred.dataformat.DataFormatField
import z9.om.cred.dataformat.binary.BinaryFormat
import z9.om.cred.dataformat.binary.BinaryFormatField
import z9.om.cred.priv.DoorAccessModifiers
import z9.om.credholder.CredHolder
import z9.om.dev.types.DoorModeType
import z9.om.sched.SchedDay.MON
import z9.om.sched.SchedDay.SAT
import z9.om.sched.SchedElement

class Domain2DormakabaEplexTest {
    private val d2e = Domain2DormakabaEplex("test ")

    /**
     * Card number 4660 is 0x1234; setup runs last, so it overrides any of these defaults.
     */
    private fun cred(setup: Cred.() -> Unit = {}) = Cred().apply {
        enabled = true
        lifecycle = CredLifecycle.ACTIVE
        credHolder = CredHolder().apply { enabled = true }
        cardPin = CardPin().apply { credNum = BigInteger.valueOf(4660) }
        setup()
    }

    @Test
    fun `a cred is skipped when disabled, its holder disabled, PIN-only, without a card or expired`() {
        listOf<Cred.() -> Unit>(
            { enabled = false },
            { credHolder.enabled = false },
            { lifecycle = CredLifecycle.COMMAND_CODE },
            { cardPin = null },
            { cardPin.credNum = null },
            { expires = Date(System.currentTimeMillis() - 1000) },
        ).forEach { assertThrows<SkipDomainObjectException> { d2e.toLockCredential(cred(it), listOf(16)) } }
        // The same valid cred is not skipped but fails outright on schedule number 17.
        assertThrows<UnconvertableDomainObjectException> { d2e.toLockCredential(cred(), listOf(17)) }
    }

    @Test
    fun `a card cred becomes a guest credential with its hex, dates and schedules`() {
        // The list 3, 1, 3 comes back as 3, 1: the duplicate is dropped and first order is kept.
        // The id is the card number, and the hex is 0x1234 padded to 16 digits.
        val c = d2e.toLockCredential(cred { effective = Date(0); expires = Date(4_000_000_000_000) }, listOf(3, 1, 3))
        assertEquals(listOf(4660, "0000000000001234", UserTypes.V2, false, listOf(3, 1)),
            listOf(c.id, c.hex, c.type, c.lockdownAccess, c.accessSchedules))
        // Compared as instants, so the offset of the converted dates does not matter.
        assertEquals(listOf(Date(0).toInstant(), Date(4_000_000_000_000).toInstant()), listOf(c.validFrom.toInstant(), c.validTo.toInstant()))
    }

    @Test
    fun `administrator maps to Master, owner and none to Guest`() {
        fun mods(admin: Boolean?, owner: Boolean?) = DoorAccessModifiers().apply { administrator = admin; this.owner = owner }
        // Only administrator true gives V5; owner true, all flags null, and no modifiers at all
        // each give V2.
        assertEquals(listOf(UserTypes.V5, UserTypes.V2, UserTypes.V2, UserTypes.V2),
            listOf(mods(true, null), mods(false, true), mods(null, null), null).map { d2e.toUserType(it) })
    }

    @Test
    fun `door modes map to passage modes on the lock schedule`() {
        val elem = SchedElement().apply { start = Time.valueOf("07:30:00"); stop = Time.valueOf("18:15:00"); schedDays = mutableSetOf(MON, SAT) }
        // 07:30 is 7 × 60 + 30 = 450 minutes and 18:15 is 1095; the day flags run Sunday to
        // Saturday, so Monday and Saturday are the true ones.
        assertEquals(LockScheduleDto(2, false, true, false, false, false, false, true, 450, 1095, PassageModes.V0),
            d2e.toLockScheduleForAccess(elem, 2))
        assertEquals(listOf(PassageModes.V1, PassageModes.V1, PassageModes.V2, PassageModes.V0, PassageModes.V0),
            listOf(DoorModeType.STATIC_STATE_UNLOCKED, DoorModeType.EMERGENCY_STATIC_STATE_UNLOCKED,
                DoorModeType.FIRST_CRED_UNLOCK_CARD_ONLY, DoorModeType.STATIC_STATE_LOCKED, null)
                .map { d2e.toLockScheduleForDoorMode(elem, 15, it).passageMode })
        // Schedule number 0 can't be converted, while 2 above can.
        assertThrows<UnconvertableDomainObjectException> { d2e.toLockScheduleForAccess(elem, 0) }
    }

    @Test
    fun `a binary format encodes facility and issue code with the card number`() {
        // 26 bits: parity, facility 8, card 16, parity; issue code is not in this format
        val h10301 = BinaryFormat("H10301", 26, BinaryFormatField(DataFormatField.FACILITY_CODE, 1, 8), BinaryFormatField(DataFormatField.CRED_NUM, 9, 16))
        // Bits count from the most significant end. Facility 0x79 shifted left 26 − 1 − 8 = 17 is
        // 0xF20000, and card 0x1234 shifted left 1 is 0x2468, giving 0xF22468 together. Issue code
        // 10 has no field and is dropped.
        assertEquals("0000000000f22468", d2e.toCredentialHex(h10301, BigInteger.valueOf(0x1234), 0x79, BigInteger.TEN))
        // 40 bits: issue 4, facility 12, card 24; the cred's card pin gives all three
        val withIssue = BinaryFormat("F40", 40, BinaryFormatField(DataFormatField.ISSUE_CODE, 0, 4),
            BinaryFormatField(DataFormatField.FACILITY_CODE, 4, 12), BinaryFormatField(DataFormatField.CRED_NUM, 16, 24))
        // Issue 3 shifted 36, facility 0x2A0 shifted 24 and card 0x1234 give 0x32A0001234; the
        // explicit 7 becomes the id in place of the card number.
        val c = d2e.toLockCredential(cred { cardPin.facilityCode = 0x2A0; cardPin.issueCode = BigInteger.valueOf(3) }, null, 7, withIssue)
        assertEquals(listOf(7, "00000032a0001234"), listOf(c.id, c.hex))
    }
}
