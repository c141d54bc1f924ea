/*
 * Binds a command's outcome: its commandID, a status and an error code typed as enums, and
 * optional error text.
 */
package z9.drivers.dormakaba.eplex.api.om

import com.fasterxml.jackson.annotation.JsonProperty

data class CommandStatusDto(
    @param:JsonProperty("commandID") val commandId: Int,
    @param:JsonProperty("status") val status: ETransactionStatus,
    @param:JsonProperty("errorCode") val errorCode: EErrorCode,
    @param:JsonProperty("errorString") val errorString: String? = null,
)
