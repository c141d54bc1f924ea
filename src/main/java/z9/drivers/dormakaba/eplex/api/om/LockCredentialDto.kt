/*
 * Holds one lock credential as Jackson maps it: an ID, a user type, a lockdown flag, a validity
 * window as offset date-times, and an optional hex value and schedule ID list.
 */
package z9.drivers.dormakaba.eplex.api.om

import com.fasterxml.jackson.annotation.JsonProperty
import java.time.OffsetDateTime

data class LockCredentialDto(
    @JsonProperty("id") val id: Int,
    @JsonProperty("hex") val hex: String? = null,
    @JsonProperty("type") val type: UserTypes,
    @JsonProperty("validFrom") val validFrom: OffsetDateTime,
    @JsonProperty("validTo") val validTo: OffsetDateTime,
    @JsonProperty("lockdownAccess") val lockdownAccess: Boolean,
    @JsonProperty("accessSchedules") val accessSchedules: List<Int>? = null
)
