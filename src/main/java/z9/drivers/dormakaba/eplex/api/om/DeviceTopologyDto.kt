/*
 * Binds one device's place in a network tree: its UUID, type and node, its parent's UUID and node,
 * and its link signal as an enum plus optional decibel text.
 */
package z9.drivers.dormakaba.eplex.api.om

import com.fasterxml.jackson.annotation.JsonProperty
import java.util.UUID

data class DeviceTopologyDto(
    @param:JsonProperty("id") val id: UUID,
    @param:JsonProperty("deviceType") val deviceType: DeviceType,
    @param:JsonProperty("node") val node: Int,
    @param:JsonProperty("parentID") val parentId: UUID,
    @param:JsonProperty("parentNode") val parentNode: Int,
    @param:JsonProperty("signalStrength") val signalStrength: SignalStrength,
    @param:JsonProperty("decibels") val decibels: String? = null,        // signal quality, expressed in decibels
)
