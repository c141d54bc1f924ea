/*
 * Binds the integer firmware type code in JSON to an enum constant; FirmwareDto and
 * FirmwareUpdateCommandDto both read and write it this way.
 */
package z9.drivers.dormakaba.eplex.api.om

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue
import kotlin.jvm.JvmStatic

enum class FirmwareType(@JsonValue val code: Int) {
    V32769(32769),
    V32770(32770),
    V32783(32783),
    V32784(32784),
    V32795(32795),
    V32807(32807),
    V32808(32808),
    ;

    companion object {
        @JsonCreator
        @JvmStatic
        fun fromValue(value: Int): FirmwareType =
            entries.firstOrNull { it.code == value }
                ?: throw IllegalArgumentException("Unknown FirmwareType value: $value")
    }
}
