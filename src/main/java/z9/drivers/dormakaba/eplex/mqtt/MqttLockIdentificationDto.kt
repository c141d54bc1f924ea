/*
 * Maps a lock's identification message, received as JSON, onto typed fields through Jackson's
 * @JsonProperty key names; every field is nullable with a null default, so a message that lacks
 * any key still produces an object.
 */
package z9.drivers.dormakaba.eplex.mqtt

import com.fasterxml.jackson.annotation.JsonProperty
import z9.drivers.dormakaba.eplex.api.om.DeviceType

/**
 * Keys must match the JSON exactly, including case, so "timeStamp" starts lowercase while
 * "ConfigTimeStamp" does not; Node and CommandID bind to integers and DeviceType to its own type.
 */
data class MqttLockIdentificationDto(
    @JsonProperty("EmberVersion") val emberVersion: String? = null,
    @JsonProperty("AVRBootVersion") val avrBootVersion: String? = null,
    @JsonProperty("ConfigTimeStamp") val configTimeStamp: String? = null,
    @JsonProperty("ProductString") val productString: String? = null,
    @JsonProperty("ID") val id: String? = null,
    @JsonProperty("DeviceType") val deviceType: DeviceType? = null,
    @JsonProperty("FirmwareVersion") val firmwareVersion: String? = null,
    @JsonProperty("FirmwareBootVersion") val firmwareBootVersion: String? = null,
    @JsonProperty("AVRVersion") val avrVersion: String? = null,
    @JsonProperty("Node") val node: Int? = null,
    @JsonProperty("timeStamp") val timeStamp: String? = null,
    @JsonProperty("CommandID") val commandId: Int? = null,
)
