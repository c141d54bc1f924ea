/*
 * Carries a firmware update command's integer ID, named commandID in JSON, and its FirmwareType.
 */
package z9.drivers.dormakaba.eplex.api.om

import com.fasterxml.jackson.annotation.JsonProperty

data class FirmwareUpdateCommandDto(
    @param:JsonProperty("commandID") val commandId: Int,
    @param:JsonProperty("type") val type: FirmwareType,
)
