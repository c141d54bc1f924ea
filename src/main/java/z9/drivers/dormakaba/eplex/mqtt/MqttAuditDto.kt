/*
 * Maps one JSON audit message onto Kotlin properties; each one is nullable and defaults to null,
 * so keys missing from the message can be absent.
 */
package z9.drivers.dormakaba.eplex.mqtt

import com.fasterxml.jackson.annotation.JsonProperty

data class MqttAuditDto(
    @JsonProperty("Lock_ID") val lockId: String? = null,
    @JsonProperty("Event") val event: Int? = null,
    @JsonProperty("TimeStamp") val timeStamp: String? = null,
    @JsonProperty("CredentialID") val credentialId: Int? = null,
    @JsonProperty("InvalidCredential") val invalidCredential: Boolean? = null,
)
