/*
 * Carries a command ID and a duration, mapped to JSON fields by Jackson.
 */
package z9.drivers.dormakaba.eplex.api.om

import com.fasterxml.jackson.annotation.JsonProperty

data class JoinOnCommandDto(
    @JsonProperty("commandID") val commandId: Int,
    @JsonProperty("duration") val duration: Int
)
