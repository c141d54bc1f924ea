/*
 * Carries one transfer-status message received over MQTT, binding its capitalized JSON keys to
 * Kotlin fields.
 */
package z9.drivers.dormakaba.eplex.mqtt

import com.fasterxml.jackson.annotation.JsonProperty
import z9.drivers.dormakaba.eplex.api.om.DeviceType

/**
 * Every field defaults to null, so a key missing from the JSON leaves that field null.
 */
data class MqttTransferStatusDto(
    @JsonProperty("ID")
    val id: String? = null,

    @JsonProperty("DeviceType")
    val deviceType: DeviceType? = null,

    @JsonProperty("CommandID")
    val commandId: Int? = null,

    @JsonProperty("PercentDone")
    val percentDone: Int? = null,
)
