/*
 * Binds only the commandID key, exposed in Kotlin as commandId.
 */
package z9.drivers.dormakaba.eplex.api.om

import com.fasterxml.jackson.annotation.JsonProperty

data class CommandBaseDto(
    @param:JsonProperty("commandID") val commandId: Int,
)
