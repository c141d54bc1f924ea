/*
 * Holds a gateway's identification record as JSON-bound data: a command ID, the gateway id and
 * device type, node number, firmware and boot versions, network addresses and a build timestamp.
 */
package z9.drivers.dormakaba.eplex.api.om

import com.fasterxml.jackson.annotation.JsonProperty
import java.time.OffsetDateTime
import java.util.UUID

/**
 * Only the version, address and name strings may be null and default to null. Renaming a property
 * keeps its JSON key, but editing an annotation changes the mapping. buildDate holds a date-time
 * with its UTC offset.
 */
data class GatewayIdentificationDto(
    @JsonProperty("commandID") val commandId: Int,
    @JsonProperty("id") val id: UUID,
    @JsonProperty("deviceType") val deviceType: DeviceType,
    @JsonProperty("firmwareVersion") val firmwareVersion: String? = null,
    @JsonProperty("firmwareBootVersion") val firmwareBootVersion: String? = null,
    @JsonProperty("avrVersion") val avrVersion: String? = null,
    @JsonProperty("node") val node: Int,
    @JsonProperty("ipAddress") val ipAddress: String? = null,
    @JsonProperty("networkMask") val networkMask: String? = null,
    @JsonProperty("gatewayIPAddress") val gatewayIpAddress: String? = null,
    @JsonProperty("serverIPAddress") val serverIpAddress: String? = null,
    @JsonProperty("serverName") val serverName: String? = null,
    @JsonProperty("macAddress") val macAddress: String? = null,
    @JsonProperty("buildDate") val buildDate: OffsetDateTime,
)
