package z9.drivers.dormakaba.eplex.api.om

import com.fasterxml.jackson.annotation.JsonProperty
import java.time.OffsetDateTime
import java.util.UUID

/**
 * Data transfer object for lock status information including battery and passage mode states.
 *
 * Contains detailed status of various lock states including lockdown, passage modes,
 * battery status, voltage, and operational conditions.
 */
data class LockStatusDto(
    @JsonProperty("id")
    val id: UUID,
    @JsonProperty("individualLockdown")
    val individualLockdown: Boolean,
    @JsonProperty("individualPassage")
    val individualPassage: Boolean,
    @JsonProperty("emergencyLockdown")
    val emergencyLockdown: Boolean,
    @JsonProperty("emergencyPassage")
    val emergencyPassage: Boolean,
    @JsonProperty("lockoutState")
    val lockoutState: Boolean,
    @JsonProperty("clockResetDetected")
    val clockResetDetected: Boolean,
    @JsonProperty("thumbTurnPresent")
    val thumbTurnPresent: Boolean,
    @JsonProperty("remoteUnlockEnabled")
    val remoteUnlockEnabled: Boolean,
    @JsonProperty("unlockedPassageModeDeadboltUnlock")
    val unlockedPassageModeDeadboltUnlock: Boolean,
    @JsonProperty("unlockedPassageModeLockOpen")
    val unlockedPassageModeLockOpen: Boolean,
    @JsonProperty("unlockedPassageModeAccessSchedule")
    val unlockedPassageModeAccessSchedule: Boolean,
    @JsonProperty("unlockedManualPassageMode")
    val unlockedManualPassageMode: Boolean,
    @JsonProperty("unlockedRemotePassageMode")
    val unlockedRemotePassageMode: Boolean,
    @JsonProperty("unlockedPassageModeAccessFManager")
    val unlockedPassageModeAccessFManager: Boolean,
    @JsonProperty("voltage")
    val voltage: String? = null,
    @JsonProperty("batteryStatus")
    val batteryStatus: BatteryStatus,
    @JsonProperty("lockFunction")
    val lockFunction: LockFunction,
    @JsonProperty("currentTime")
    val currentTime: OffsetDateTime
)
