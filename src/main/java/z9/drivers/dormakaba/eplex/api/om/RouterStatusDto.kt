package z9.drivers.dormakaba.eplex.api.om

import com.fasterxml.jackson.annotation.JsonProperty
import java.util.UUID

/**
 * Command containing the information on a Router status (Id, type, uptime)
 */

data class RouterStatusDto(
    @JsonProperty("commandID") val commandId: Int,
    @JsonProperty("id") val id: UUID,
    @JsonProperty("deviceType") val deviceType: DeviceType,
    @JsonProperty("upTime") val upTime: Int
)
