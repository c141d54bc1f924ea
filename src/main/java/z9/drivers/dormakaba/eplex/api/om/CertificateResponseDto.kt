/*
 * Binds a JSON reply; an absent certificate or chain key deserializes to null.
 */
package z9.drivers.dormakaba.eplex.api.om

import com.fasterxml.jackson.annotation.JsonProperty

data class CertificateResponseDto(
    @param:JsonProperty("certificate") val certificate: String? = null,
    @param:JsonProperty("chain") val chain: List<String>? = null,
)
