/*
 * Holds one holiday period as start and end offset date-times read from JSON.
 */
package z9.drivers.dormakaba.eplex.api.om

import com.fasterxml.jackson.annotation.JsonProperty
import java.time.OffsetDateTime

data class LockHolidayDto(
    @JsonProperty("startDate") val startDate: OffsetDateTime,
    @JsonProperty("endDate") val endDate: OffsetDateTime
)
