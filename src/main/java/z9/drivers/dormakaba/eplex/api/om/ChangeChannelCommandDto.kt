/*
 * Binds a JSON command whose commandID key fills commandId, alongside a channel number.
 */
package z9.drivers.dormakaba.eplex.api.om

import com.fasterxml.jackson.annotation.JsonProperty

data class ChangeChannelCommandDto(
    @param:JsonProperty("commandID") val commandId: Int,
    @param:JsonProperty("channel") val channel: Int,
)
