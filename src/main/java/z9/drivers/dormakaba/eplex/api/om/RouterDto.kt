package z9.drivers.dormakaba.eplex.api.om

import com.fasterxml.jackson.annotation.JsonProperty
import java.util.UUID

/**
 * Dto containing a Router Id and its Gateway Id
 */

data class RouterDto(
    @JsonProperty("id") val id: UUID,
    @JsonProperty("gateway_ID") val gatewayId: UUID
)
