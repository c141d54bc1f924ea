package z9.drivers.dormakaba.eplex.api.om

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Object containing problem details of an http response
 */

data class ProblemDetails(
    @JsonProperty("type") val type: String? = null,
    @JsonProperty("title") val title: String? = null,
    @JsonProperty("status") val status: Int? = null,
    @JsonProperty("detail") val detail: String? = null,
    @JsonProperty("instance") val instance: String? = null,
    @JsonProperty("additionalProperties") val additionalProperties: Map<String, Any>? = null
)
