/*
 * Carries one lock's status as JSON fields: Jackson matches each constructor parameter to the key
 * named in its @JsonProperty, so the Kotlin names can change but the annotation strings must stay
 * exactly as the payload spells them.
 */
package z9.drivers.dormakaba.eplex.mqtt

import com.fasterxml.jackson.annotation.JsonProperty
import z9.drivers.dormakaba.eplex.api.om.BatteryStatus
import z9.drivers.dormakaba.eplex.api.om.LockFunction

/**
 * Every property is nullable and defaults to null, so a key absent from the payload leaves null,
 * and callers must read null as "not reported", never as false. Voltage and both time fields stay
 * raw strings with no parsing or units applied here, and the keys keep their mixed casing, such as
 * "timeStamp" beside "CurrentTime".
 */
data class MqttLockStatusDto(
    @JsonProperty("ID") val id: String? = null,
        @JsonProperty("IndividualLockdown") val individualLockdown: Boolean? = null,
        @JsonProperty("IndividualPassage") val individualPassage: Boolean? = null,
        @JsonProperty("EmergencyLockdown") val emergencyLockdown: Boolean? = null,
        @JsonProperty("EmergencyPassage") val emergencyPassage: Boolean? = null,
        @JsonProperty("LockoutState") val lockoutState: Boolean? = null,
        @JsonProperty("ClockResetDetected") val clockResetDetected: Boolean? = null,
        @JsonProperty("ThumbTurnPresent") val thumbTurnPresent: Boolean? = null,
        @JsonProperty("RemoteUnlockEnabled") val remoteUnlockEnabled: Boolean? = null,
        @JsonProperty("UnlockedPassageModeDeadboltUnlock") val unlockedPassageModeDeadboltUnlock: Boolean? = null,
        @JsonProperty("UnlockedPassageModeLockOpen") val unlockedPassageModeLockOpen: Boolean? = null,
        @JsonProperty("UnlockedPassageModeAccessSchedule") val unlockedPassageModeAccessSchedule: Boolean? = null,
        @JsonProperty("UnlockedManualPassageMode") val unlockedManualPassageMode: Boolean? = null,
        @JsonProperty("UnlockedRemotePassageMode") val unlockedRemotePassageMode: Boolean? = null,
        @JsonProperty("UnlockedPassageModeAccessFManager") val unlockedPassageModeAccessFManager: Boolean? = null,
        @JsonProperty("Voltage") val voltage: String? = null,
        @JsonProperty("BatteryStatus") val batteryStatus: BatteryStatus? = null,
        @JsonProperty("LockFunction") val lockFunction: LockFunction? = null,
        @JsonProperty("timeStamp") val timeStamp: String? = null,
        @JsonProperty("CurrentTime") val currentTime: String? = null
)
