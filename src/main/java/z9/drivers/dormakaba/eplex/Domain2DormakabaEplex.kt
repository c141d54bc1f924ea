/*
 * Converts z9 credentials and schedule elements into ePlex lock request DTOs. toLockCredential
 * runs a credential through checks on enablement, lifecycle, card presence and expiry, then
 * derives a numeric id, a hex card id, a UTC validity window, a user type and deduplicated
 * schedule numbers. The three schedule methods all go through toLockSchedule, which range-checks
 * the schedule number and turns start and stop times into minutes since midnight. A failed check
 * throws SkipDomainObjectException or UnconvertableDomainObjectException instead of returning a
 * value. The instance holds only the log prefix and keeps no mutable state.
 */
package z9.drivers.dormakaba.eplex

import java.math.BigInteger
import java.sql.Time
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.Date

import org.apache.logging.log4j.Logger
import z9.drivers.SkipDomainObjectException
import z9.drivers.UnconvertableDomainObjectException
import z9.drivers.access.AccessTransaction
import z9.drivers.access.dataformat.BitBuffer
import z9.drivers.access.dataformat.DecodedRead
import z9.drivers.access.dataformat.DecodedReadElement
import z9.drivers.access.dataformat.binary.BinaryFormatter
import z9.drivers.dormakaba.eplex.api.om.LockCredentialDto
import z9.drivers.dormakaba.eplex.api.om.LockScheduleDto
import z9.drivers.dormakaba.eplex.api.om.PassageModes
import z9.drivers.dormakaba.eplex.api.om.UserTypes
import z9.om.cred.Cred
import z9.om.cred.CredLifecycle
import z9.om.cred.dataformat.DataFormatField
import z9.om.cred.dataformat.binary.BinaryFormat
import z9.om.cred.priv.DoorAccessModifiers
import z9.om.dev.types.DoorModeType
import z9.om.sched.SchedDay
import z9.om.sched.SchedElement
import z9.util.Dates
import z9.util.NullSafe
import z9.util.UnobfuscatedLoggerFactory

private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(
    Domain2DormakabaEplex::class.java, "z9.drivers.dormakaba.eplex", "Domain2DormakabaEplex")

/**
 * Domain mapper: z9 canonical objects -> Dormakaba ePlex request DTOs.
 *
 * Notes:
 * - The card hex id defaults to the plain credential number; an overload encodes it with a
 *   BinaryFormat (including facility and issue code) when callers have one available.
 */
class Domain2DormakabaEplex(private val logPrefix: String) {

    // Checks run in a fixed order: enablement, lifecycle, card, sign, expiry. When
    // credentialIdOverride is given, toCredentialId is not called, so its eight-digit limit does
    // not apply. A non-null binaryFormat selects the encoded hex id over the plain one.
    fun toLockCredential(
        cred: Cred,
        accessScheduleNumbers: List<Int>?,
        credentialIdOverride: Int? = null,
        binaryFormat: BinaryFormat? = null): LockCredentialDto {

        AccessTransaction.isEnabledIncludingCredHolder(cred).let {
            if (!it) throw SkipDomainObjectException("!enabled (cred or credHolder)")
        }
        if (cred.lifecycle == CredLifecycle.COMMAND_CODE) {
            throw SkipDomainObjectException("PIN-only command cred (COMMAND_CODE) not supported")
        }

        // A missing cardPin and a missing credNum both skip the credential with the same message.
        val cardPin = cred.cardPin ?: throw SkipDomainObjectException("no card credential (ePlex does not support PIN-only)")
        val credNum = cardPin.credNum ?: throw SkipDomainObjectException("no card credential (ePlex does not support PIN-only)")
        // A negative number would give a hex string starting with '-' and a negative id, so it is
        // rejected before either is derived.
        if (credNum.signum() < 0) throw UnconvertableDomainObjectException("credNum is negative: $credNum")

        // For example, 12345678 becomes id 12345678, while 123456789 has nine digits and is
        // skipped.
        val id = credentialIdOverride ?: toCredentialId(credNum)
        val credentialCardHexId = if (binaryFormat != null) {
            toCredentialHex(
                binaryFormat = binaryFormat,
                credNum = credNum,
                facilityCode = cred.cardPin?.facilityCode,
                issueCode = cred.cardPin?.issueCode)
        } else {
            toCredentialHex(credNum)
        }

        val effective = AccessTransaction.getEffective(cred)
        val expires = AccessTransaction.getExpires(cred)
        // Only expiry is compared with the current time. A credential whose effective date is in
        // the future is still sent, with that date as validFrom.
        if (expires!= null && expires.before(Date())) {
            throw SkipDomainObjectException("expired on $expires")
        }
        // Missing dates fall back to the fixed window from 1970-01-01 to the end of 2124. Both
        // ends are expressed at the UTC offset.
        val validFrom = effective?.toInstant()?.atOffset(ZoneOffset.UTC) ?: DEFAULT_VALID_FROM
        val validTo = expires?.toInstant()?.atOffset(ZoneOffset.UTC) ?: DEFAULT_VALID_TO

        val doorAccessModifiers = AccessTransaction.getDoorAccessModifiers(cred)
        val userType = toUserType(doorAccessModifiers)
        // Lockdown access is granted only when the modifier is exactly true. Null or false gives
        // false.
        val lockdownAccessEnabled = NullSafe.equals(doorAccessModifiers.emergencyStaticStateLockedExempt, true)

        // A null list stays null and an empty list stays empty, so callers can tell "not given"
        // apart from "none".
        val scheduleNumbers = normalizeScheduleNumbers(accessScheduleNumbers)

        return LockCredentialDto(
            id = id,
            hex = credentialCardHexId,
            type = userType,
            validFrom = validFrom,
            validTo = validTo,
            lockdownAccess = lockdownAccessEnabled,
            accessSchedules = scheduleNumbers)
    }

    fun toLockSchedule(
        schedElement: SchedElement,
        scheduleNumber: Int,
        passageMode: PassageModes): LockScheduleDto {

        // The schedule number is checked first and throws Unconvertable. The missing-days and
        // missing-times checks after it throw Skip.
        validateScheduleNumber(scheduleNumber)

        if (schedElement.schedDays.isNullOrEmpty()) throw SkipDomainObjectException("no schedDays")
        if (schedElement.start == null || schedElement.stop == null) throw SkipDomainObjectException("missing start/stop")

        // SchedElement times are java.sql.Time; only the time of day is used.
        val startMinutes = schedElement.start.toTotalMinutes()
        // For example, 08:30 gives 510 and 17:00 gives 1020. Stop is not compared with start.
        val stopMinutes = schedElement.stop.toTotalMinutes()

        return LockScheduleDto(
            number = scheduleNumber,
            sunday = schedElement.schedDays.contains(SchedDay.SUN),
            monday = schedElement.schedDays.contains(SchedDay.MON),
            tuesday = schedElement.schedDays.contains(SchedDay.TUES),
            wednesday = schedElement.schedDays.contains(SchedDay.WED),
            thursday = schedElement.schedDays.contains(SchedDay.THUR),
            friday = schedElement.schedDays.contains(SchedDay.FRI),
            saturday = schedElement.schedDays.contains(SchedDay.SAT),
            startTotalMinutes = startMinutes,
            endTotalMinutes = stopMinutes,
            passageMode = passageMode)
    }

    // Access schedules always use PassageModes.V0, whatever the element contains.
    fun toLockScheduleForAccess(schedElement: SchedElement, scheduleNumber: Int): LockScheduleDto =
        toLockSchedule(
            schedElement = schedElement,
            scheduleNumber = scheduleNumber,
            passageMode = PassageModes.V0)

    fun toLockScheduleForDoorMode(
        schedElement: SchedElement,
        scheduleNumber: Int,
        doorModeType: DoorModeType?): LockScheduleDto =
        toLockSchedule(
            schedElement = schedElement,
            scheduleNumber = scheduleNumber,
            passageMode = toPassageMode(doorModeType))

    // Static-unlocked modes map to V1 and every first-credential-unlock mode maps to V2. Any other
    // mode, including null, falls to else and gives V0.
    fun toPassageMode(doorModeType: DoorModeType?): PassageModes {
        return when (doorModeType) {
            DoorModeType.STATIC_STATE_UNLOCKED,
            DoorModeType.EMERGENCY_STATIC_STATE_UNLOCKED ->
                PassageModes.V1

            DoorModeType.FIRST_CRED_UNLOCK_CARD_ONLY,
            DoorModeType.FIRST_CRED_UNLOCK_CARD_AND_CONFIRMING_PIN,
            DoorModeType.FIRST_CRED_UNLOCK_UNIQUE_PIN_ONLY,
            DoorModeType.FIRST_CRED_UNLOCK_CARD_ONLY_OR_UNIQUE_PIN,
            DoorModeType.FIRST_CRED_UNLOCK_CARD_AND_BIO,
            DoorModeType.FIRST_CRED_UNLOCK_CARD_AND_BIO_AND_CONFIRMING_PIN,
            DoorModeType.FIRST_CRED_UNLOCK_BIO_ONLY,
            DoorModeType.FIRST_CRED_UNLOCK_BIO_AND_CONFIRMING_PIN,
            DoorModeType.FIRST_CRED_UNLOCK_BIO_ONLY_OR_UNIQUE_PIN,
            DoorModeType.FIRST_CRED_UNLOCK_BIO_ONLY_OR_CARD_ONLY,
            DoorModeType.FIRST_CRED_UNLOCK_BIO_ONLY_OR_CARD_ONLY_OR_UNIQUE_PIN,
            DoorModeType.FIRST_CRED_UNLOCK_CARD_AND_CONFIRMING_PIN__OR__BIO_AND_CONFIRMING_PIN,
            DoorModeType.FIRST_CRED_UNLOCK_CARD_AND_CONFIRMING_PIN__OR__BIO_ONLY,
            DoorModeType.FIRST_CRED_UNLOCK_CARD_ONLY__OR__BIO_AND_CONFIRMING_PIN ->
                PassageModes.V2

            else -> PassageModes.V0
        }
    }

    // A null modifiers object, or one without administrator set to true, gives V2. The owner flag
    // only produces a debug log and never changes the result.
    fun toUserType(doorAccessModifiers: DoorAccessModifiers?): UserTypes {
        // The `administrator` modifier maps to V5.
        if (NullSafe.equals(doorAccessModifiers?.administrator, true)) return UserTypes.V5

        // The `owner` modifier has no dedicated user type and falls back to Guest.
        if (NullSafe.equals(doorAccessModifiers?.owner, true) && logger.isDebugEnabled) {
            logger.debug("${logPrefix}toUserType: owner modifier present but currently mapped to Guest")
        }

        // Default: Guest.
        return UserTypes.V2
    }

    // For example, 255 becomes "00000000000000ff". padStart never truncates, so numbers wider than
    // 16 hex digits come out longer.
    fun toCredentialHex(credNum: BigInteger): String {
        return credNum.toString(16).padStart(DEFAULT_CRED_HEX_LENGTH, '0')
    }

    // Builds a DecodedRead from the card number plus any facility and issue codes that are
    // present. It encodes that into a BitBuffer sized from the format's maxBits and reads the bits
    // back as an unsigned hex value padded to 16 digits.
    fun toCredentialHex(
        binaryFormat: BinaryFormat,
        credNum: BigInteger,
        facilityCode: Int?,
        issueCode: BigInteger?): String {

        // Encode the fields with the z9 binary-format encoder.
        val bf = BinaryFormatter(binaryFormat)
        val dr = DecodedRead()
        dr.elements.add(DecodedReadElement(DataFormatField.CRED_NUM, credNum))
        if (facilityCode != null) {
            dr.elements.add(DecodedReadElement(DataFormatField.FACILITY_CODE, BigInteger.valueOf(facilityCode.toLong())))
        }
        if (issueCode != null) {
            dr.elements.add(DecodedReadElement(DataFormatField.ISSUE_CODE, issueCode))
        }

        val bb = BitBuffer(binaryFormat.maxBits, binaryFormat.maxBits)
        bf.encode(bb, dr)

        // Leading zero bits disappear when the string is parsed base 2 and are only partly
        // restored by the padding. For example, "0000000100000001" gives 257, which becomes
        // "0000000000000101".
        val value = BigInteger(bb.toBinaryString(), 2)
        return value.toString(16).padStart(DEFAULT_CRED_HEX_LENGTH, '0')
    }

    // The digit limit keeps values at or below 99,999,999, which fits in an Int. Counting decimal
    // digits avoids the wraparound toInt would give for larger numbers.
    fun toCredentialId(credNum: BigInteger): Int {
        val s = credNum.toString()
        if (s.length > MAX_CRED_ID_DIGITS) {
            throw SkipDomainObjectException("cred id exceeds $MAX_CRED_ID_DIGITS digits: $s")
        }
        return credNum.toInt()
    }

    private fun validateScheduleNumber(scheduleNumber: Int) {
        // The range is inclusive, so 1 and 16 are both accepted and 0 and 17 are rejected.
        if (scheduleNumber !in MIN_SCHEDULE_NUMBER..MAX_SCHEDULE_NUMBER) {
            throw UnconvertableDomainObjectException("scheduleNumber out of range: $scheduleNumber")
        }
    }

    private fun normalizeScheduleNumbers(accessScheduleNumbers: List<Int>?): List<Int>? {
        if (accessScheduleNumbers == null) return null
        if (accessScheduleNumbers.isEmpty()) return emptyList()

        // distinct keeps first-seen order, so [3, 1, 3] becomes [3, 1]. One out-of-range entry
        // fails the whole credential.
        val normalized = accessScheduleNumbers.distinct()
        normalized.forEach { validateScheduleNumber(it) }
        return normalized
    }

    // Seconds are dropped, so 23:59:59 gives 1439.
    private fun Time.toTotalMinutes(): Int {
        val hours = Dates.extractHours(this)
        val minutes = Dates.extractMinutes(this)
        return hours * 60 + minutes
    }

    companion object {
        /**
         * Minimum width, in hex digits, used by both toCredentialHex overloads.
         */
        const val DEFAULT_CRED_HEX_LENGTH = 16

        const val MIN_SCHEDULE_NUMBER = 1
        const val MAX_SCHEDULE_NUMBER = 16

        /**
         * Longest decimal credential number that toCredentialId accepts.
         */
        const val MAX_CRED_ID_DIGITS = 8

        /**
         * Fallback validity bounds used when the credential has no effective or expiry date.
         */
        val DEFAULT_VALID_FROM: OffsetDateTime = OffsetDateTime.of(1970, 1, 1, 0, 0, 0, 0, ZoneOffset.UTC)
        val DEFAULT_VALID_TO: OffsetDateTime = OffsetDateTime.of(2124, 12, 31, 23, 59, 59, 0, ZoneOffset.UTC)
    }
}
