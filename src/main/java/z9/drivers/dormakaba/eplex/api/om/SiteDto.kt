package z9.drivers.dormakaba.eplex.api.om

import com.fasterxml.jackson.annotation.JsonProperty
import java.util.UUID

/**
 * Dto containing a Site Id
 */

data class SiteDto(
    @JsonProperty("id") val id: UUID
)
