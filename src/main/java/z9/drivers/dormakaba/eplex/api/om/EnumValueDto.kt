/*
 * Holds an integer value with an optional name, which defaults to null.
 */
package z9.drivers.dormakaba.eplex.api.om

import com.fasterxml.jackson.annotation.JsonProperty

data class EnumValueDto(
    @param:JsonProperty("name") val name: String? = null,
    @param:JsonProperty("value") val value: Int,
)
