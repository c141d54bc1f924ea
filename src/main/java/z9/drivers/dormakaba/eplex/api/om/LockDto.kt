/*
 * Maps a lock's UUID, its gateway's UUID under the JSON name gateway_ID, its number and its
 * accepted flag.
 */
package z9.drivers.dormakaba.eplex.api.om

import com.fasterxml.jackson.annotation.JsonProperty
import java.util.UUID

data class LockDto(
    @JsonProperty("id") val id: UUID,
    @JsonProperty("gateway_ID") val gatewayId: UUID,
    @JsonProperty("number") val number: Int,
    @JsonProperty("accepted") val accepted: Boolean
)
