package z9.drivers.dormakaba.eplex.api.om

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Command containing the request to send a number of audits
 */

data class RequestAuditsCommandDto(
    @JsonProperty("commandID") val commandId: Int,
    @JsonProperty("numberOfAudits") val numberOfAudits: Int,
)
