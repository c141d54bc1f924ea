/*
 * Binds a channel number with its decibels reading, which is kept as text and is optional.
 */
package z9.drivers.dormakaba.eplex.api.om

import com.fasterxml.jackson.annotation.JsonProperty

data class ChannelStatusDto(
    @param:JsonProperty("channel") val channel: Int,
    @param:JsonProperty("decibels") val decibels: String? = null, // signal quality, expressed in decibels
)
