/*
 * Shares one configured Jackson mapper for turning this package's data classes into JSON text and
 * back.
 */
package z9.drivers.dormakaba.eplex.api.om

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import com.fasterxml.jackson.module.kotlin.KotlinModule

internal object DormakabaEPlexApiJson {

    /**
     * Writes dates as ISO text rather than numbers, and ignores JSON fields that match no
     * property.
     */
    @PublishedApi
    internal val mapper: ObjectMapper = ObjectMapper()
        .registerModule(KotlinModule.Builder().build())
        .registerModule(JavaTimeModule())
        .configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false)
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        .configure(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL, true)

    fun toJsonStr(value: Any): String = mapper.writeValueAsString(value)

    /**
     * The TypeReference keeps the reified type, so fromJson<List<FirmwareDto>>(s) gives
     * FirmwareDto items, not maps.
     */
    inline fun <reified T> fromJson(json: String): T =
        mapper.readValue(json, object : TypeReference<T>() {})
}
