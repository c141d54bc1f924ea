/*
 * Describes one firmware by UUID id, FirmwareType code and an optional version string.
 */
package z9.drivers.dormakaba.eplex.api.om

import com.fasterxml.jackson.annotation.JsonProperty
import java.util.UUID

data class FirmwareDto(
    @param:JsonProperty("id") val id: UUID,
    @param:JsonProperty("type") val type: FirmwareType,
    @param:JsonProperty("version") val version: String? = null,
)
