/*
 * Holds one gateway status message from MQTT JSON, with each Jackson JsonProperty binding a wire
 * key to a nullable Kotlin property.
 */
package z9.drivers.dormakaba.eplex.mqtt

import com.fasterxml.jackson.annotation.JsonProperty
import z9.drivers.dormakaba.eplex.api.om.DeviceType

/**
 * Every property is nullable and defaults to null, so a key missing from the payload leaves its
 * property null. Keys match exactly as written, including the lower-camel "timeStamp".
 */
data class MqttGatewayStatusDto(
    @JsonProperty("ReadyToDownload") val readyToDownload: Boolean? = null,
    @JsonProperty("JoinOn") val joinOn: Boolean? = null,
    @JsonProperty("RouterCount") val routerCount: Int? = null,
    @JsonProperty("LockCount") val lockCount: Int? = null,
    @JsonProperty("ZigBeeChannel") val zigBeeChannel: Int? = null,
    @JsonProperty("ID") val id: String? = null,
    @JsonProperty("DeviceType") val deviceType: DeviceType? = null,
    @JsonProperty("UpTime") val upTime: Int? = null,
    @JsonProperty("timeStamp") val timeStamp: String? = null,
    @JsonProperty("CommandID") val commandId: Int? = null,
)
