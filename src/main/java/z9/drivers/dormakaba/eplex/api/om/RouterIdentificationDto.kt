package z9.drivers.dormakaba.eplex.api.om

import com.fasterxml.jackson.annotation.JsonProperty
import java.util.UUID

/**
 * Hub / Router identification DTO (contains Node, Version and Id)
 */

data class RouterIdentificationDto(
    @JsonProperty("commandID") val commandId: Int,
    @JsonProperty("id") val id: UUID,
    @JsonProperty("deviceType") val deviceType: DeviceType,
    @JsonProperty("firmwareVersion") val firmwareVersion: String? = null,
    @JsonProperty("firmwareBootVersion") val firmwareBootVersion: String? = null,
    @JsonProperty("avrVersion") val avrVersion: String? = null,
    @JsonProperty("node") val node: Int
)
