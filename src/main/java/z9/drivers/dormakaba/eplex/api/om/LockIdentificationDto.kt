/*
 * Holds a lock's identification as a JSON record mapped by Jackson: command number, lock UUID,
 * device type, node number and config timestamp are required, while the firmware, boot and radio
 * version strings and the product string may be null.
 */
package z9.drivers.dormakaba.eplex.api.om

import com.fasterxml.jackson.annotation.JsonProperty
import java.time.OffsetDateTime
import java.util.UUID

/**
 * Only the command number uses a different JSON key, "commandID". Every other field uses its
 * property name as its key.
 */
data class LockIdentificationDto(
    @JsonProperty("commandID")
    val commandId: Int,
    @JsonProperty("id")
    val id: UUID,
    @JsonProperty("deviceType")
    val deviceType: DeviceType,
    @JsonProperty("firmwareVersion")
    val firmwareVersion: String? = null,
    @JsonProperty("firmwareBootVersion")
    val firmwareBootVersion: String? = null,
    @JsonProperty("avrVersion")
    val avrVersion: String? = null,
    @JsonProperty("node")
    val node: Int,
    @JsonProperty("emberVersion")
    val emberVersion: String? = null,
    @JsonProperty("avrBootVersion")
    val avrBootVersion: String? = null,
    @JsonProperty("configTimeStamp")
    val configTimeStamp: OffsetDateTime,
    @JsonProperty("productString")
    val productString: String? = null)
