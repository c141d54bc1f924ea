/*
 * Holds one gateway record, binding each property to the JSON key named in its @JsonProperty.
 */
package z9.drivers.dormakaba.eplex.api.om

import com.fasterxml.jackson.annotation.JsonProperty
import java.util.UUID

/**
 * Only mac may be null and defaults to null; note the key site_ID maps to siteId.
 */
data class GatewayDto(
    @JsonProperty("id") val id: UUID,
    @JsonProperty("site_ID") val siteId: UUID,
    @JsonProperty("number") val number: Int,
    @JsonProperty("mac") val mac: String? = null,
    @JsonProperty("online") val online: Boolean,
    @JsonProperty("readyToProgram") val readyToProgram: Boolean,
    @JsonProperty("joinOn") val joinOn: Boolean,
)
