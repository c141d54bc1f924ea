/*
 * Maps one gateway status JSON object onto typed Kotlin properties, and leaves timeStamp null when
 * no value is given.
 */
package z9.drivers.dormakaba.eplex.api.om

import com.fasterxml.jackson.annotation.JsonProperty
import java.time.OffsetDateTime
import java.util.UUID

data class GatewayStatusDto(
    @JsonProperty("commandID") val commandId: Int,
    @JsonProperty("id") val id: UUID,
    @JsonProperty("deviceType") val deviceType: DeviceType,
    @JsonProperty("upTime") val upTime: Int,
    @JsonProperty("readyToDownload") val readyToDownload: Boolean,
    @JsonProperty("joinOn") val joinOn: Boolean,
    @JsonProperty("routerCount") val routerCount: Int,
    @JsonProperty("lockCount") val lockCount: Int,
    @JsonProperty("zigBeeChannel") val zigBeeChannel: Int,
    @JsonProperty("timeStamp") val timeStamp: OffsetDateTime? = null
)
