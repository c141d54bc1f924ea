/*
 * Jackson-mapped holder for a lock's settings, binding each JSON key to a property through
 * @JsonProperty, such as "commandID" to commandId. Door name and the schedule, holiday and
 * credential lists default to null; the other fields have no defaults.
 */
package z9.drivers.dormakaba.eplex.api.om

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * As a data class, copy() is shallow, so copies share the same list instances.
 */
data class LockSettingsDto(
    @JsonProperty("commandID")
    val commandId: Int,
    @JsonProperty("doorName")
    val doorName: String? = null,
    @JsonProperty("functionType")
    val functionType: FunctionTypes,
    @JsonProperty("unlockTime")
    val unlockTime: Int,
    @JsonProperty("tamperCount")
    val tamperCount: Int,
    @JsonProperty("shuntTimer")
    val shuntTimer: Int,
    @JsonProperty("manualPassageDuration")
    val manualPassageDuration: Int,
    @JsonProperty("doorHeldOpenTime")
    val doorHeldOpenTime: Int,
    @JsonProperty("lockSchedules")
    val lockSchedules: List<LockScheduleDto>? = null,
    @JsonProperty("lockHolidays")
    val lockHolidays: List<LockHolidayDto>? = null,
    @JsonProperty("lockCredentials")
    val lockCredentials: List<LockCredentialDto>? = null
)
